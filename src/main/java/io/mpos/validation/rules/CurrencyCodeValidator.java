/*
 * Checks that the transaction currency matches the currency code in the card's EMV TLV data. The
 * first transaction-currency-code tag is BCD-decoded to a number and compared with the ISO numeric
 * code of the expected currency. A missing tag or a different code records one error in the
 * context and returns false.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.shared.transactions.CurrencyWrapper;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Currency;

public class CurrencyCodeValidator implements Validator {
    private final Currency currency;
    private final TlvObject[] tlvObjects;

    public CurrencyCodeValidator(final Currency currency, final TlvObject[] tlvObjects) {
        super();
        this.currency = currency;
        this.tlvObjects = tlvObjects;
    }

    /**
     * Validate the transaction currency against the currency code read from the chip
     */
    @Override
    public boolean validate(final ValidatorContext validatorContext) {
        // Only the first matching tag in the array is considered.
        final PrimitiveTlv currencyCodeTag = TLVHelper.findFirstPrimitiveItemInArray(TagTransactionCurrencyCode.TAG_BYTES, tlvObjects);
        boolean isValid = false;

        if (currencyCodeTag != null) {
            final CurrencyWrapper currencyWrapper = new CurrencyWrapper(currency);
            // BCD decoding reads the tag's digits as a decimal number; for example, bytes 09 78
            // give 978, which is comparable with the wrapper's ISO numeric code.
            final long tagCurrency = EnDecodeHelper.decodeBCD(currencyCodeTag.getValue());
            // The comparison is numeric, so leading zero digits in the tag make no difference.
            isValid = currencyWrapper.getIsoNumber() == tagCurrency;

            if (!isValid) {
                final ValidationError error = ValidationError.create("Currency mismatch with the ICC data", ValidationErrorCode.CURRENCY_MISMATCH.getCode());
                validatorContext.addError(error);
            }
        } else {
            final ValidationError error = ValidationError.create("Currency code not present in the ICC data", ValidationErrorCode.CURRENCY_NOT_PRESENT.getCode());
            validatorContext.addError(error);
        }

        return isValid;
    }
}
