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
 * Starts a transaction with a version and number format in the template, plus optional PAN and
 * currency data.
 */
public final class GetNumericDataCommand extends ApduMessage {

    private final byte p1;
    private final byte p2;
    private final boolean enableFlag;
    private final boolean checkFlag;
    private final int[] keys;
    private String pan;
    private String currencyCode;
    private String currencyExponent;
    private String amount;

    public GetNumericDataCommand(byte p1, byte p2, String pan, String amount, String currencyCode, String currencyExponent, boolean enableFlag, boolean checkFlag, int[] keys) {
        this.p1 = p1;
        this.p2 = p2;
        this.enableFlag = enableFlag;
        this.checkFlag = checkFlag;
        this.keys = keys;
        this.pan = pan;
        this.currencyCode = currencyCode;
        this.currencyExponent = currencyExponent;
        this.amount = amount;
    }

    @Override
    public final ApduCommand buildCommand() {
        // keys must hold at least three entries, or this throws ArrayIndexOutOfBoundsException.
        PromptIndexesTlv version = PromptIndexesTlv.create(this.keys[0], this.keys[1], this.keys[2]);
        NumberFormatTlv numberFormat = NumberFormatTlv.fromBytes(p1, p2);
        ConstructedTlv params = new TagMpiVipaTemplateCommand(version, numberFormat);
        // A null PAN leaves its item out of the template.
        if (pan != null) {
            params.addItem(NumericDataTlv.fromString(pan));
        }
        // Currency, exponent, amount and flag tags are added only when all three strings are
        // non-null; if any is missing, none of the four is sent.
        boolean hasCurrencyParams = currencyCode != null && currencyExponent != null && amount != null;
        if (hasCurrencyParams) {
            TagTransactionCurrencyCode currencyCodeTag = TagTransactionCurrencyCode.create(currencyCode);
            TagTransactionCurrencyExponent exponentTag = TagTransactionCurrencyExponent.create(currencyExponent);
            TagAmountAuthorized amountTag = TagAmountAuthorized.create(String.valueOf(amount));
            // This flag tag is added only with the currency block and is fixed at 1.
            TagFlag flagTag = TagFlag.create((byte) 1);
            params.addItem(currencyCodeTag);
            params.addItem(exponentTag);
            params.addItem(amountTag);
            params.addItem(flagTag);

        }
        byte[] paramsBytes = params.serialize();

        return newCommandWithData((byte) 0xD2, (byte) 0x04, checkFlag ? (byte) 0x01 : (byte) 0x00, enableFlag ? (byte) 0x01 : (byte) 0x00, paramsBytes);
    }

}
