/*
 * Builds the payment start APDU (CLA 0xDE): a TagMpiVipaTemplateCommand holding amount, date, time
 * and the default device config, then items that depend on mode, the transaction type, and
 * optional currency, terminal id and offline capabilities tags. The constructor checks the inputs
 * and sets every field, and buildCommand reads them in a fixed order. MODE_1 selects INS 0xC1 and
 * any other mode 0xD1.
 */
package io.mpos.accessories.miura.messages.apdu;

import io.mpos.accessories.miura.tlv.TagCapabilityCheck;
import io.mpos.accessories.miura.tlv.TagDeviceConfig;
import io.mpos.accessories.miura.tlv.TagFlags;
import io.mpos.specs.bertlv.ConstructedTlv;
import io.mpos.specs.emv.TagAmountAuthorized;
import io.mpos.specs.emv.TagTerminalCapabilities;
import io.mpos.specs.emv.TagTerminalIdentification;
import io.mpos.specs.emv.TagTransactionCurrencyCode;
import io.mpos.specs.emv.TagTransactionCurrencyExponent;
import io.mpos.specs.emv.TagTransactionDate;
import io.mpos.specs.emv.TagTransactionTime;
import io.mpos.specs.emv.TagTransactionType;
import io.mpos.specs.iso7816.ApduCommand;
import io.mpos.specs.mpivipa.TagMpiVipaTemplateCommand;

import java.util.Date;

public final class PaymentCommand extends ApduMessage {

    private boolean refund = false;
    private boolean withExtra = false;
    private boolean useIcc = false;
    private boolean hasCurrency = false;

    /**
     * These initial values are always replaced by the constructor, so date ends up null if the
     * caller passes null.
     */
    private Date date = new Date();
    private int mode = TransactionMode2.MODE_2;
    private String amount;
    private String currencyCode;
    private String currencyExponent;
    private String terminalId;
    private boolean capabilities;

    public PaymentCommand(String amount, boolean refund, String currencyCode, String currencyExponent, Date date, boolean withExtra, boolean useIcc, String terminalId, int mode, boolean capabilities) {
        if (amount == null) {
            throw new IllegalArgumentException("The amount must not be 'null'");
        }
        // Currency code and exponent must come as a pair: a code with a null exponent throws,
        // while two nulls simply leave out the currency tags.
        if (currencyCode != null && currencyExponent == null || (currencyCode == null && currencyExponent != null)) {
            throw new IllegalArgumentException("currencyCode and currencyExponent must be either both '!= null' or both 'null'");
        }

        this.amount = amount;
        this.refund = refund;
        this.withExtra = withExtra;
        this.useIcc = useIcc;
        if (currencyCode != null && currencyExponent != null) {
            this.hasCurrency = true;
            this.currencyCode = currencyCode;
            this.currencyExponent = currencyExponent;
        }
        this.date = date;
        this.mode = mode;
        this.terminalId = terminalId;
        this.capabilities = capabilities;
    }

    @Override
    public final ApduCommand buildCommand() {
        // Items are serialized in the order they are added here.
        ConstructedTlv params = new TagMpiVipaTemplateCommand();
        params.addItem(TagAmountAuthorized.create(amount));
        params.addItem(TagTransactionDate.create(date));
        params.addItem(TagTransactionTime.create(date));
        params.addItem(TagDeviceConfig.create(TagDeviceConfig.DEFAULT));
        // The capability check and flags tags are added only in MODE_2; MODE_1 and any other mode
        // value skip them.
        if (this.mode == TransactionMode2.MODE_2) {
            if (useIcc) {
                params.addItem(TagCapabilityCheck.enabled());
            } else {
                params.addItem(TagCapabilityCheck.disabled());
            }

            if (this.withExtra) {
                params.addItem(TagFlags.create());
            }
        }
        // The transaction type uses EMV coding: "20" for a refund and "00" for a purchase.
        TagTransactionType typeTag = TagTransactionType.create(refund ? "20" : "00");
        params.addItem(typeTag);

        if (hasCurrency) {
            TagTransactionCurrencyCode currencyCodeTag = TagTransactionCurrencyCode.create(currencyCode);
            TagTransactionCurrencyExponent exponentTag = TagTransactionCurrencyExponent.create(currencyExponent);
            params.addItem(currencyCodeTag);
            params.addItem(exponentTag);
        }

        // Any mode other than MODE_1, including an unknown value such as 3, keeps INS 0xD1.
        byte ins = (byte) 0xD1;
        if (this.mode == TransactionMode2.MODE_1) {
            ins = (byte) 0xC1;
        }

        if (terminalId != null) {
            params.addItem(TagTerminalIdentification.create(terminalId));
        }

        if (capabilities) {
            params.addItem(TagTerminalCapabilities.createForOfflineTransaction());
        }

        return newCommandWithData((byte) 0xDE, ins, (byte) 0x00, (byte) 0x00, params.serialize());
    }

}
