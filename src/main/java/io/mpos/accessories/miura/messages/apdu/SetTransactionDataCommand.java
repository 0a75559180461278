/*
 * Builds the APDU (CLA 0xDE, INS 0xD6) that sends amount, application label, card data, currency
 * code and exponent in one TagMpiVipaTemplateCommand, serialized in that order.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.accessories.miura.tlv.MiuraCardDataTags;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.emv.TagApplicationLabel;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.emv.TagTransactionCurrencyExponent;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

public final class SetTransactionDataCommand extends ApduMessage {
    private String amount;
    private String currencyCode;
    private String currencyExponent;
    private boolean flag;
    private String label;
    private byte[] cardData;

    /**
     * Nothing is checked here; each value is only used when buildCommand turns it into a tag, so
     * bad input shows up at that point.
     */
    public SetTransactionDataCommand(String amount, String currencyCode, String currencyExponent, boolean flag, String label, byte[] cardData) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.currencyExponent = currencyExponent;
        this.flag = flag;
        this.label = label;
        this.cardData = cardData;
    }

    @Override
    protected final ApduCommand buildCommand() {
        ConstructedTlv params = new TagMpiVipaTemplateCommand();
        params.addItem(TagAmountAuthorized.create(amount));
        // The label is converted to ASCII bytes before it is wrapped in the application label tag.
        params.addItem(TagApplicationLabel.create(EnDecodeHelper.toAscii(label)));
        params.addItem(MiuraCardDataTags.create(cardData));
        params.addItem(TagTransactionCurrencyCode.create(currencyCode));
        params.addItem(TagTransactionCurrencyExponent.create(currencyExponent));
        // P1 is always 0x01, and P2 is 0x01 when flag is set and 0x00 otherwise.
        return newCommandWithData((byte) 0xDE, (byte) 0xD6, (byte) 0x01, (byte) (flag == false ? 0x00 : 0x01), params.serialize());
    }
}
