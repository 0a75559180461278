/*
 * Single factory method turning a card scheme into payment details.
 */
package io.mpos.paymentdetails;

/**
 * Creates {@link PaymentDetails}.
 */
public interface PaymentDetailsFactory {

    PaymentDetails createPaymentDetails(PaymentDetailsScheme scheme);
}
