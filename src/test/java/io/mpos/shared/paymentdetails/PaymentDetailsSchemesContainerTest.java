/*
 * Checks CardHelper's scheme detection from account numbers, track 2 data and AIDs, including an
 * AID that two schemes share and is settled by the card number. Also checks each valid scheme's
 * container values: the CC or DC method, the key round trip, and magstripe PIN forcing.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.provider.CardHelper;
import io.mpos.specs.helper.ByteHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Scheme detection from the container's data: BIN ranges and their order, exclusions, AIDs.
 */
public class PaymentDetailsSchemesContainerTest {

    /**
     * Wraps schemeForAccountNumber with its flag fixed to true.
     */
    private static PaymentDetailsScheme byPan(String pan) {
        return CardHelper.schemeForAccountNumber(pan, true);
    }

    @Test
    public void binRangesPickNarrowSchemesBeforeBroadOnes() {
        // 4026 gives Visa Electron while 4111 gives plain Visa, so the narrower range is checked
        // before the broader one.
        assertEquals(PaymentDetailsScheme.VISA_ELECTRON, byPan("4026001234567893"));
        assertEquals(PaymentDetailsScheme.VISA, byPan("4111111111111111"));
        assertEquals(PaymentDetailsScheme.MASTERCARD, byPan("5500000000000004"));
        // Mastercard also covers the 2221 series, not only numbers that start with 5.
        assertEquals(PaymentDetailsScheme.MASTERCARD, byPan("2221000000000009"));
        // Maestro matches both 5018 and 6759.
        assertEquals(PaymentDetailsScheme.MAESTRO, byPan("5018000000000009"));
        assertEquals(PaymentDetailsScheme.MAESTRO, byPan("6759000000000000"));
        assertEquals(PaymentDetailsScheme.AMERICAN_EXPRESS, byPan("371449635398431"));
        assertEquals(PaymentDetailsScheme.JCB, byPan("3530111333300000"));
        assertEquals(PaymentDetailsScheme.DINERS, byPan("36006666333344"));
        // An unmatched prefix and a five-digit number both give UNKNOWN.
        assertEquals(PaymentDetailsScheme.UNKNOWN, byPan("9999990000000000"));
        assertEquals(PaymentDetailsScheme.UNKNOWN, byPan("41111"));
    }

    @Test
    public void maestroRangeExcludesDiscoverAndUnionPayBins() {
        // Maestro refuses numbers starting 6011, 622126 and 65, yet accepts 6304.
        assertFalse(CardHelper.isSchemeCompatibleWithAccountNumber(PaymentDetailsScheme.MAESTRO, "6011000000000004"));
        assertFalse(CardHelper.isSchemeCompatibleWithAccountNumber(PaymentDetailsScheme.MAESTRO, "6221260000000000"));
        assertFalse(CardHelper.isSchemeCompatibleWithAccountNumber(PaymentDetailsScheme.MAESTRO, "6500000000000002"));
        assertTrue(CardHelper.isSchemeCompatibleWithAccountNumber(PaymentDetailsScheme.MAESTRO, "6304000000000000"));

        // The numbers Maestro refused go to Discover and UnionPay instead.
        assertEquals(PaymentDetailsScheme.DISCOVER, byPan("6011000000000004"));
        assertEquals(PaymentDetailsScheme.DISCOVER, byPan("6500000000000002"));
        assertEquals(PaymentDetailsScheme.UNION_PAY, byPan("6221260000000000"));
        // a track 2 is read through its account number
        assertTrue(CardHelper.isSchemeCompatibleWithTrack2(PaymentDetailsScheme.DISCOVER, ";6011000000000004=25121010000000000000?"));
    }

    @Test
    public void aidSelectsSchemeAndASharedAidIsSettledByThePan() {
        // With a null PAN and track, the AID decides alone: a known AID maps to its scheme and an
        // unknown one to UNKNOWN.
        assertEquals(PaymentDetailsScheme.VISA_ELECTRON, CardHelper.schemeForAid(ByteHelper.fromHexString("A0000000032010"), null, null));
        assertEquals(PaymentDetailsScheme.UNION_PAY, CardHelper.schemeForAid(ByteHelper.fromHexString("A000000333010101"), null, null));
        // This AID differs from the one above only in its last byte, yet it selects the
        // common-debit variant, so that byte counts in the match.
        assertEquals(PaymentDetailsScheme.UNION_PAY_COMMON_DEBIT, CardHelper.schemeForAid(ByteHelper.fromHexString("A000000333010108"), null, null));
        assertEquals(PaymentDetailsScheme.UNKNOWN, CardHelper.schemeForAid(ByteHelper.fromHexString("A0000009999999"), null, null));

        // This AID is registered for two schemes, so a PAN or a track 2 settles which one applies.
        byte[] sharedAid = ByteHelper.fromHexString("A0000001523010");
        assertEquals(2, CardHelper.schemesForAid(sharedAid).size());
        assertEquals(PaymentDetailsScheme.DISCOVER, CardHelper.schemeForAid(sharedAid, "6011000000000004", null));
        // A track 2 that uses D as its separator settles the choice the same way a PAN does.
        assertEquals(PaymentDetailsScheme.DISCOVER, CardHelper.schemeForAid(sharedAid, null, "6011000000000004D25121010000000000000"));
        assertEquals(PaymentDetailsScheme.DINERS, CardHelper.schemeForAid(sharedAid, "36006666333344", null));
        // With neither a PAN nor a track to settle it, Diners is returned.
        assertEquals(PaymentDetailsScheme.DINERS, CardHelper.schemeForAid(sharedAid, null, null));
    }

    @Test
    public void debitMethodMatchesDebitSchemesAndKeysRoundTrip() {
        // For every valid scheme, debit schemes report DC and all others CC, and the key maps back
        // to the same scheme.
        for (PaymentDetailsScheme scheme : PaymentDetailsSchemesContainer.getAllValidSchemes()) {
            PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);
            assertEquals(scheme.name(), scheme.isDebit() ? "DC" : "CC", container.getMethod());
            assertEquals(scheme, PaymentDetailsSchemesContainer.schemeForKey(container.getKey()));
        }
        // UNKNOWN is not among the valid schemes and has no key.
        assertFalse(PaymentDetailsSchemesContainer.getAllValidSchemes().contains(PaymentDetailsScheme.UNKNOWN));
        assertNull(new PaymentDetailsSchemesContainer(PaymentDetailsScheme.UNKNOWN).getKey());
        // Maestro forces a PIN on magstripe and Visa does not.
        assertTrue(new PaymentDetailsSchemesContainer(PaymentDetailsScheme.MAESTRO).isMagstripeForcePin());
        assertFalse(new PaymentDetailsSchemesContainer(PaymentDetailsScheme.VISA).isMagstripeForcePin());
    }
}
