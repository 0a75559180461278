/*
 * Checks that the transaction amount matches the authorized amount in the card's EMV TLV data.
 * validate finds the first amount-authorized tag, decodes its BCD value into an integer count of
 * minor units, scales it by the currency's exponent and compares the two numerically. A missing
 * tag or a mismatch adds exactly one error to the context and returns false.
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
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class AmountValidator implements Validator {
  private final BigDecimal amount;
  private final Currency currency;
  private final TlvObject[] tlvObjects;

  public AmountValidator(final BigDecimal amount, final Currency currency, final TlvObject[] tlvObjects) {
    super();
    this.amount = amount;
    this.currency = currency;
    this.tlvObjects = tlvObjects;
  }

  @Override
  public boolean validate(final ValidatorContext validatorContext) {
    final PrimitiveTlv amountTlv = TLVHelper.findFirstPrimitiveItemInArray(TagAmountAuthorized.TAG_BYTES, tlvObjects);

    boolean valid = false;
    if (amountTlv != null) {
      final Currency currency = this.currency;
      final CurrencyWrapper currencyW = new CurrencyWrapper(currency);
      // The decoded BCD value is the unscaled amount in minor units. With exponent 2, BCD
      // 000000001250 decodes to 1250 and becomes 12.50.
      final BigDecimal tagAmount = BigDecimal.valueOf(EnDecodeHelper.decodeBCD(amountTlv.getValue()), currencyW.getExponent());
      // compareTo ignores scale, so 12.5 and 12.50 match, where equals would not.
      valid = amount.compareTo(tagAmount) == 0;

      if (!valid) {
        final ValidationError error = ValidationError.create("Amount mismatch with ICC data", ValidationErrorCode.AMOUNT_MISMATCH.getCode());
        validatorContext.addError(error);
      }

    } else {
      final ValidationError error = ValidationError.create("Amount not present in ICC data", ValidationErrorCode.AMOUNT_NOT_PRESENT.getCode());
      validatorContext.addError(error);
    }

    return valid;
  }
}
