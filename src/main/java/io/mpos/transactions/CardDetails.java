/*
 * Exposes card data as getters only: holder name, number and masked number, expiry, fingerprint,
 * scheme and three tracks.
 */
package io.mpos.transactions;

import io.mpos.paymentdetails.PaymentDetailsScheme;

public interface CardDetails {
    String getCardHolderName();

    String getCardNumber();

    int getExpiryMonth();

    int getExpiryYear();

    String getFingerprint();

    String getMaskedCardNumber();

    PaymentDetailsScheme getScheme();

    String getTrack1();

    String getTrack2();

    String getTrack3();
}
