/*
 * Checks how MagstripeServiceCodeFactory picks a service-code class for each scheme and how that
 * class reads a three-digit code. The default reading and the Amex reading are tested digit by
 * digit. A null code and a short code are tested too. MagstripeInformation is checked as it masks
 * a track 2 and derives its service code from it.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.internal.magstripe.AmexMagstripeServiceCode;
import io.mpos.internal.magstripe.DefaultMagstripeServiceCode;
import io.mpos.internal.magstripe.DummySignatureMagstripeServiceCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Magstripe service code rules: which digits mean chip, PIN and goods-and-services, per scheme.
 */
public class MagstripeServiceCodeFactoryTest {

    /**
     * Visa takes the default service-code class, as the second test confirms.
     */
    private static MagstripeServiceCode visa(String code) {
        return MagstripeServiceCodeFactory.build(PaymentDetailsScheme.VISA, code);
    }

    private static MagstripeServiceCode amex(String code) {
        return MagstripeServiceCodeFactory.build(PaymentDetailsScheme.AMERICAN_EXPRESS, code);
    }

    @Test
    public void defaultCodeReadsChipFromFirstDigitAndPinAndUsageFromLast() {
        // The first digit decides chip: 2 and 6 report a chip, while 1 and 5 do not.
        assertFalse(visa("101").serviceCodeIndicatesChipPresent());
        assertTrue(visa("201").serviceCodeIndicatesChipPresent());
        assertTrue(visa("601").serviceCodeIndicatesChipPresent());
        assertFalse(visa("501").serviceCodeIndicatesChipPresent());

        // A last digit of 1 allows goods and services and does not require a PIN.
        assertTrue(visa("101").serviceCodeIndicatesGoodsAndServicesAllowed());
        assertFalse(visa("101").serviceCodeIndicatesPINRequired());
        // Last digits 0 and 5 require a PIN. A last digit of 6 asks for a PIN only when feasible,
        // which does not count as required.
        assertTrue(visa("120").serviceCodeIndicatesPINRequired());
        assertTrue(visa("125").serviceCodeIndicatesPINRequired());
        assertTrue(visa("126").serviceCodeIndicatesPINWhenFeasible());
        assertFalse(visa("126").serviceCodeIndicatesPINRequired());
        // cash only and ATM only do not allow goods and services
        assertFalse(visa("104").serviceCodeIndicatesGoodsAndServicesAllowed());
        assertFalse(visa("103").serviceCodeIndicatesGoodsAndServicesAllowed());
        // an undefined requirement digit allows nothing
        assertFalse(visa("108").serviceCodeIndicatesGoodsAndServicesAllowed());
    }

    @Test
    public void amexReadsTwoDigitRequirementAndNeverRequiresPin() {
        // Amex gets its own class and Visa gets the default class.
        assertTrue(amex("201") instanceof AmexMagstripeServiceCode);
        assertTrue(visa("201") instanceof DefaultMagstripeServiceCode);

        // With code 210, Amex reports a chip and allows goods and services.
        MagstripeServiceCode chipNoCash = amex("210");
        assertTrue(chipNoCash.serviceCodeIndicatesChipPresent());
        assertTrue(chipNoCash.serviceCodeIndicatesGoodsAndServicesAllowed());
        assertFalse(amex("103").serviceCodeIndicatesGoodsAndServicesAllowed());
        // Amex does not report a PIN as required for 120, which still allows goods and services.
        assertFalse(amex("120").serviceCodeIndicatesPINRequired());
        assertTrue(amex("120").serviceCodeIndicatesGoodsAndServicesAllowed());
        assertFalse(amex("101").serviceCodeIndicatesChipPresent());
    }

    @Test
    public void missingOrMalformedCodes() {
        // A null code gives null rather than an exception.
        assertNull(MagstripeServiceCodeFactory.build(PaymentDetailsScheme.VISA, null));
        try {
            // A two-digit code throws IllegalArgumentException as soon as it is built.
            visa("10");
            throw new AssertionError("a two-digit service code was accepted");
        } catch (IllegalArgumentException expected) {
            // length must be three
        }
    }

    @Test
    public void trackTwoYieldsSchemeSpecificServiceCode() {
        MagstripeInformation visaTrack = new MagstripeInformation(";4111111111111111=25122010000012300000?");
        // The sentinels are dropped and = becomes D. Masking keeps the first six and last four
        // digits of the account number, keeps the four digits after the separator and the
        // three-digit service code, and replaces the remaining 13 characters with X.
        assertEquals("411111XXXXXX1111D2512201XXXXXXXXXXXXX", visaTrack.getMaskedTrack2());
        assertEquals("411111XXXXXX1111", visaTrack.getMaskedAccountNumber());
        // The service code is the three digits that follow those four, here 201, which reads as
        // chip under the default rules.
        assertEquals("201", visaTrack.getServiceCode().getServiceCode());
        assertTrue(visaTrack.getServiceCode().serviceCodeIndicatesChipPresent());

        // a short (ANSI) Amex track carries no usable service code: it is read as signature-only
        MagstripeInformation amexAnsi = new MagstripeInformation("371449635398431=2512201123");
        // A dummy signature code is returned instead of the Amex class, and it reports no chip.
        assertTrue(amexAnsi.getServiceCode() instanceof DummySignatureMagstripeServiceCode);
        assertFalse(amexAnsi.getServiceCode().serviceCodeIndicatesChipPresent());
    }
}
