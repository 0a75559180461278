/*
 * Gives typed access to magstripe data that is kept in the untyped data map of a
 * `DefaultPaymentDetails`, under two fixed keys: one for the `MagstripeInformation` and one for
 * the scheme name. Because the state lives in that map, any wrapper built over the same details
 * object sees the same values. Merging lets details read later add to or override what an earlier
 * read stored.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;

public class PaymentDetailsMagstripeWrapper {

    private static final String KEY_MAGSTRIPE_MAGSTRIPE = "magstripe_payment_details_wrapper_magstripe";
    private static final String KEY_MAGSTRIPE_SCHEME = "magstripe_payment_details_wrapper_scheme";

    DefaultPaymentDetails wrappedDetails;

    /**
     * A non-`DefaultPaymentDetails` argument throws `ClassCastException`; null reaches the next
     * constructor and throws `IllegalArgumentException`.
     */
    public PaymentDetailsMagstripeWrapper(PaymentDetails wrappedDetails) {
        this((DefaultPaymentDetails) wrappedDetails);
    }

    public PaymentDetailsMagstripeWrapper(DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails == null) {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
        this.wrappedDetails = wrappedDetails;
    }

    public MagstripeInformation getMagstripeInformation() {
        return (MagstripeInformation) wrappedDetails.getData().get(KEY_MAGSTRIPE_MAGSTRIPE);
    }

    public String getSchemeName() {
        return (String) wrappedDetails.getData().get(KEY_MAGSTRIPE_SCHEME);
    }

    /**
     * Copies the scheme name only when it is non-null. Magstripe information is stored by
     * reference when none is held yet; otherwise `mergeWithMagstripeInformation` overwrites this
     * object's fields with the other object's non-null fields.
     */
    public void mergeWithPaymentDetailsMagstripeWrapper(PaymentDetailsMagstripeWrapper detailedPaymentDetails) {
        if (detailedPaymentDetails == null) {
            return;
        }

        if (detailedPaymentDetails.getSchemeName() != null) {
            setSchemeName(detailedPaymentDetails.getSchemeName());
        }

        MagstripeInformation magstripeInformation = detailedPaymentDetails.getMagstripeInformation();
        if (magstripeInformation != null) {
            if (getMagstripeInformation() == null) {
                setMagstripeInformation(magstripeInformation);
            } else {
                getMagstripeInformation().mergeWithMagstripeInformation(magstripeInformation);
            }

        }
    }

    public void setMagstripeInformation(MagstripeInformation magstripeInformation) {
        wrappedDetails.getData().put(KEY_MAGSTRIPE_MAGSTRIPE, magstripeInformation);
    }

    public void setSchemeName(String schemeName) {
        wrappedDetails.getData().put(KEY_MAGSTRIPE_SCHEME, schemeName);
    }
}
