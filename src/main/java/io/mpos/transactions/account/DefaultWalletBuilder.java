/*
 * Collects a scheme, given at construction, plus an optional source and shopper account
 * identifier; build() passes this builder to AccountParameters, which copies all three fields.
 */
package io.mpos.transactions.account;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

public class DefaultWalletBuilder {

    PaymentDetailsScheme scheme;
    PaymentDetailsSource source;
    String shopperAccountIdentifier;

    DefaultWalletBuilder(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    public AccountParameters build() {
        return new AccountParameters(this);
    }

    /**
     * Sets source and identifier together; a repeat call overwrites both.
     */
    public DefaultWalletBuilder shopperAccountIdentifier(PaymentDetailsSource source, String shopperAccountIdentifier) {
        this.source = source;
        this.shopperAccountIdentifier = shopperAccountIdentifier;
        return this;
    }

}
