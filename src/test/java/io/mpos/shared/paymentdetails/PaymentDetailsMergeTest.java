/*
 * Merges the payment details of a newer copy of a magstripe transaction into the current ones. It
 * checks which track data is taken from the newer copy and which stays.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * A transaction's payment details merged with the details of a newer copy of that transaction.
 */
public class PaymentDetailsMergeTest {

    /**
     * Builds Visa magstripe details with no customer verification and attaches the magstripe data
     * through the wrapper, which also reads it back after the merge.
     */
    private static DefaultPaymentDetails swipe(MagstripeInformation magstripe) {
        DefaultPaymentDetails details = new DefaultPaymentDetailsFactory().createPaymentDetails(PaymentDetailsScheme.VISA, PaymentDetailsSource.MAGNETIC_STRIPE,
                PaymentDetailsCustomerVerificationDetailed.NONE);
        new PaymentDetailsMagstripeWrapper(details).setMagstripeInformation(magstripe);
        return details;
    }

    @Test
    public void aSwipeTakesTheNewerUnencryptedTracks() {
        // The current copy holds only a masked track 2, read through the MagstripeInformation
        // constructor.
        DefaultPaymentDetails current = swipe(new MagstripeInformation(";476173XXXXXX0671=15121011350607689?6"));
        MagstripeInformation newer = new MagstripeInformation();
        newer.setUnencryptedTrack1("%B4761739001010671^DOE/JANE^1512101?");
        newer.setUnencryptedTrack2(";4761739001010671=15121011350607689?");
        newer.setRawTrack2(new byte[]{0x3B, 0x34});

        // Merges into current in place. The newer details are built the same way as the current
        // ones.
        current.mergeWithPaymentDetails(swipe(newer));

        MagstripeInformation merged = new PaymentDetailsMagstripeWrapper(current).getMagstripeInformation();
        assertEquals("%B4761739001010671^DOE/JANE^1512101?", merged.getUnencryptedTrack1());
        assertEquals(";4761739001010671=15121011350607689?", merged.getUnencryptedTrack2());
        assertArrayEquals(new byte[]{0x3B, 0x34}, merged.getRawTrack2());
        // The masked account number still matches the current copy's masked track, even though the
        // newer copy brought clear tracks.
        assertEquals("476173XXXXXX0671", merged.getMaskedAccountNumber());
    }
}
