/*
 * Builds a number-entry APDU with CLA 0xD2 and INS 0x04 whose data is one TLV template.
 * autoConfirm sets P1 and enableFlag sets P2, each 0x01 when true and 0x00 otherwise. The template
 * is rebuilt from the fields on every buildCommand call.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.accessories.miura.tlv.NumberFormatTlv;
import io.mpos.accessories.miura.tlv.NumericDataTlv;
import io.mpos.accessories.miura.tlv.TagFlag;
import io.mpos.accessories.miura.tlv.PromptIndexesTlv;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.emv.TagTransactionCurrencyExponent;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

/**
 * Asks the reader for a number: prompt indexes and number format in the template, plus an optional
 * default number and currency data.
 */
public final class GetNumericDataCommand extends ApduMessage {

    private final byte integerDigits;
    private final byte fractionDigits;
    private final boolean enableFlag;
    private final boolean autoConfirm;
    /**
     * Only the first three entries are read; any further entries are ignored.
     */
    private final int[] promptIndexes;
    private String defaultNumber;
    private String currencyCode;
    private String currencyExponent;
    private String amount;

    /**
     * No argument is checked here. A null promptIndexes fails only when buildCommand runs.
     */
    public GetNumericDataCommand(byte integerDigits, byte fractionDigits, String defaultNumber, String amount, String currencyCode, String currencyExponent, boolean enableFlag, boolean autoConfirm, int[] promptIndexes) {
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
        this.enableFlag = enableFlag;
        this.autoConfirm = autoConfirm;
        this.promptIndexes = promptIndexes;
        this.defaultNumber = defaultNumber;
        this.currencyCode = currencyCode;
        this.currencyExponent = currencyExponent;
        this.amount = amount;
    }

    @Override
    public final ApduCommand buildCommand() {
        // promptIndexes must hold at least three entries, or this throws ArrayIndexOutOfBoundsException.
        PromptIndexesTlv promptIndexesTlv = PromptIndexesTlv.create(this.promptIndexes[0], this.promptIndexes[1], this.promptIndexes[2]);
        // integerDigits and fractionDigits go in as given, with no range check, as the two digit
        // counts of the format item.
        NumberFormatTlv numberFormat = NumberFormatTlv.fromBytes(integerDigits, fractionDigits);
        // Items are added in a fixed order: prompt indexes, number format, the optional default
        // number, then the currency block.
        ConstructedTlv params = new TagMpiVipaTemplateCommand(promptIndexesTlv, numberFormat);
        // A null default number leaves its item out of the template.
        if (defaultNumber != null) {
            params.addItem(NumericDataTlv.fromString(defaultNumber));
        }
        // Currency, exponent, amount and flag tags are added only when all three strings are
        // non-null; if any is missing, none of the four is sent.
        boolean hasCurrencyParams = currencyCode != null && currencyExponent != null && amount != null;
        if (hasCurrencyParams) {
            TagTransactionCurrencyCode currencyCodeTag = TagTransactionCurrencyCode.create(currencyCode);
            TagTransactionCurrencyExponent exponentTag = TagTransactionCurrencyExponent.create(currencyExponent);
            // amount is already a non-null String at this point, so String.valueOf returns it as
            // it is.
            TagAmountAuthorized amountTag = TagAmountAuthorized.create(String.valueOf(amount));
            // This flag tag is added only with the currency block and is fixed at 1.
            TagFlag flagTag = TagFlag.create((byte) 1);
            params.addItem(currencyCodeTag);
            params.addItem(exponentTag);
            params.addItem(amountTag);
            params.addItem(flagTag);

        }
        // Example: defaultNumber "5", all three currency strings set, autoConfirm true and
        // enableFlag false give seven template items and header bytes P1 0x01, P2 0x00.
        byte[] paramsBytes = params.serialize();

        return newCommandWithData((byte) 0xD2, (byte) 0x04, autoConfirm ? (byte) 0x01 : (byte) 0x00, enableFlag ? (byte) 0x01 : (byte) 0x00, paramsBytes);
    }

}
