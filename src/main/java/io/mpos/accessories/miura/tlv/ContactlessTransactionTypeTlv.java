/*
 * Parses the contactless transaction type item under tag 0xDF30 and works out whether the card was
 * read in contactless magstripe or contactless chip mode. fromTlv checks only the tag, derives a
 * PaymentDetailsSource from the value, builds the object with the value and then sets source,
 * which getSource returns.
 */
package io.mpos.accessories.miura.tlv;

import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedBinaryTlv;
import io.mpos.specs.helper.ByteHelper;

public final class ContactlessTransactionTypeTlv extends MappedBinaryTlv {
    public static int tagNumber = 0xDF30;
    private static byte[] tag = ByteHelper.intToStrippedByteArray(tagNumber);

    /**
     * Starts as UNKNOWN; only fromTlv overwrites it, right after construction.
     */
    private PaymentDetailsSource source = PaymentDetailsSource.UNKNOWN;

    private ContactlessTransactionTypeTlv(byte[] value) {
        super(tag, value);
    }

    public static ContactlessTransactionTypeTlv fromTlv(PrimitiveTlv tlv) {
        if (!tlv.hasThisTag(tag)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(tag));
        }

        // read the byte with source
        PaymentDetailsSource source = PaymentDetailsSource.UNKNOWN;
        // Only a two-byte value is examined; a null value or any other length leaves UNKNOWN but
        // still produces an object.
        if (tlv.getValue() != null
                && tlv.getValue().length == 2) {
            // Masking the second byte keeps only bit 0, so the switch sees 0 or 1; for example
            // 0x03 gives 1 and NFC_ICC, while 0x02 gives 0 and NFC_MAGSTRIPE.
            byte chipOrMs = (byte) (tlv.getValue()[1] & 0x01);
            switch (chipOrMs) {
                case 0:
                    // Contactless magstripe transaction
                    source = PaymentDetailsSource.NFC_MAGSTRIPE;
                    break;
                case 1:
                    // Contactless chip transaction
                    source = PaymentDetailsSource.NFC_ICC;
                    break;
                default:
                    // unknown
                    break;
            }
        } else {
            source = PaymentDetailsSource.UNKNOWN;
        }

        ContactlessTransactionTypeTlv contactlessTransactionTypeTlv = new ContactlessTransactionTypeTlv(tlv.getValue());
        contactlessTransactionTypeTlv.source = source;
        return contactlessTransactionTypeTlv;
    }

    public final PaymentDetailsSource getSource() {
        return source;
    }

    @Override
    public final String getDescription() {
        return "Contactless transaction type";
    }
}
