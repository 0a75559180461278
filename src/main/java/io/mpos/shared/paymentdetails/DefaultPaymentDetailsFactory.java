/*
 * Builds DefaultPaymentDetails for a scheme. The one-argument form hands UNKNOWN source and
 * customer verification to the three-argument form.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetailsFactory;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

/**
 * Creates {@link DefaultPaymentDetails}; parts that are not given start as UNKNOWN.
 */
public class DefaultPaymentDetailsFactory implements PaymentDetailsFactory {

    public DefaultPaymentDetails createPaymentDetails(PaymentDetailsScheme scheme) {
        return createPaymentDetails(scheme, PaymentDetailsSource.UNKNOWN, PaymentDetailsCustomerVerificationDetailed.UNKNOWN);
    }

    public DefaultPaymentDetails createPaymentDetails(PaymentDetailsScheme scheme, PaymentDetailsSource source,
                                                      PaymentDetailsCustomerVerificationDetailed customerVerification) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails(scheme, source, customerVerification);
        // The constructor takes no fallback reason, so it is set here. Details from either method
        // therefore start with an UNKNOWN fallback reason.
        paymentDetails.setFallbackReason(PaymentDetailsFallbackReason.UNKNOWN);
        return paymentDetails;
    }
}
