/*
 * Models the terminal identification as an alphanumeric TLV. create normalises any string, null
 * included, to exactly eight characters before ASCII-encoding it. wrap takes parsed bytes as they
 * are after a tag check, so only create enforces the eight-character form.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.mapped.MappedAlphanumericTlv;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;

/**
 * Name: Terminal identification
 * Identifier 9F1C
 * Tag size 8
 * Designates the unique location of a terminal at a merchant
 */
public class TagTerminalIdentification extends MappedAlphanumericTlv {

    public static int TAG = 40732;
    public static byte[] TAG_BYTES = ByteHelper.intToStrippedByteArray(TAG);

    private TagTerminalIdentification(byte[] value) {
        super(TAG_BYTES, value);
    }

    public static TagTerminalIdentification create(String vaue) {
        String terminalId = vaue;
        if(terminalId != null) {
            // A longer id keeps its last eight characters: "ABC123456789" becomes "23456789".
            if (terminalId.length() > 8) {
                terminalId = terminalId.substring(terminalId.length() - 8);
            } else if (terminalId.length() < 8) {
                // Left-pads with zeros: for "42", missingZeros is 6 and startIndex is 2, so the
                // substring of "00000000" from 2 is "000000", giving "00000042"; startIndex always
                // equals the input length.
                String terminalIdFormat = "00000000";
                int missingZeros = 8 - terminalId.length();
                int startIndex = 8 - missingZeros;
                String missingZerosString = terminalIdFormat.substring(startIndex);
                terminalId = missingZerosString + terminalId;
            }
        } else {
            // A null id becomes all zeros instead of throwing.
            terminalId = "00000000";
        }

        byte[] byteValue = EnDecodeHelper.toAscii(terminalId);

        return new TagTerminalIdentification(byteValue);
    }

    public static TagTerminalIdentification wrap(PrimitiveTlv tlv) {
        if(!tlv.hasThisTag(TAG_BYTES)) {
            throw new IllegalArgumentException("The tag must have the tag of=" + ByteHelper.toHexString(TAG_BYTES));
        }
        return new TagTerminalIdentification(tlv.getValue());
    }

    @Override
    public String getDescription() {
        return "Designates the unique location of a terminal at a merchant";
    }
}
