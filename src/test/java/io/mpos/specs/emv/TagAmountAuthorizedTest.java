/*
 * Checks that the authorized-amount tag packs a decimal amount as right-aligned BCD in its six
 * value bytes, and that create and wrap reject input that does not fit the tag.
 */
package io.mpos.specs.emv;

import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.helper.ByteHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TagAmountAuthorizedTest {

    @Test
    public void amountIsPackedRightAlignedInSixBcdBytes() {
        // The decimal point is dropped and the digits 1234 are packed right-aligned into twelve
        // BCD digits, 000000001234, behind tag 9F02 and length 06.
        TagAmountAuthorized amount = TagAmountAuthorized.create("12.34");

        assertEquals("9F0206000000001234", ByteHelper.toHexShortString(amount.serialize()));
        assertEquals("1234", amount.getValueAsString());
        assertEquals(1234L, amount.decodeValue());
    }

    @Test(expected = IllegalArgumentException.class)
    public void moreThanTwelveDigitsAreRejected() {
        // Thirteen digits exceed the twelve that six BCD bytes hold.
        TagAmountAuthorized.create("1234567890123");
    }

    @Test(expected = IllegalArgumentException.class)
    public void wrapRejectsAnotherTag() {
        // wrap checks the tag of the given TLV, so a TLV tagged 9F03 is refused even though its
        // six-byte value has the right size.
        TagAmountAuthorized.wrap(new PrimitiveTlv(ByteHelper.fromHexString("9F03"), new byte[6]));
    }
}
