/*
 * Builds a fixed set of merchant details for callers that need merchant configuration, including a
 * map of acquirer identifiers keyed by card scheme.
 */
package io.mpos.mock.provider;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.provider.configuration.MerchantDetails;

import java.util.HashMap;
import java.util.Map;

public class MockMerchantProvider {

    /**
     * Returns a new map on each call with entries for four schemes only, so looking up any other
     * scheme in it gives null.
     */
    private Map<PaymentDetailsScheme, String> createAcquirerIdentifiers() {
        Map<PaymentDetailsScheme, String> acquirerIdentifiers = new HashMap<>();
        acquirerIdentifiers.put(PaymentDetailsScheme.VISA, "10000123");
        acquirerIdentifiers.put(PaymentDetailsScheme.VISA_ELECTRON, "10000124");
        acquirerIdentifiers.put(PaymentDetailsScheme.MASTERCARD, "10000125");
        acquirerIdentifiers.put(PaymentDetailsScheme.MAESTRO, "10000126");
        return acquirerIdentifiers;
    }

    public MerchantDetails createMerchantDetails() {
        MerchantDetails merchantDetails = new MerchantDetails();
        merchantDetails.setPublicName("Sample Merchant");
        merchantDetails.setAddress("Example Street 1");
        merchantDetails.setZip("10001");
        merchantDetails.setCity("Munich");
        merchantDetails.setCountry("Germany");
        merchantDetails.setContact("+49 123 456 78");
        merchantDetails.setAdditionalInformation("");
        // Each MerchantDetails gets its own fresh identifier map from the helper above, so
        // changing one instance's map leaves the others alone.
        merchantDetails.setAcquirerIdentifiers(createAcquirerIdentifiers());
        return merchantDetails;
    }

}
