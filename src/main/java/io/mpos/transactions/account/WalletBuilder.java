package io.mpos.transactions.account;

import io.mpos.paymentdetails.PaymentDetailsScheme;

/**
 * First step of building {@link AccountParameters} for a wallet: chooses the scheme of the wallet.
 */
public class WalletBuilder {

    /**
     * Each call starts a new builder for the scheme, and this class keeps no state.
     */
    public DefaultWalletBuilder scheme(PaymentDetailsScheme scheme) {
        return new DefaultWalletBuilder(scheme);
    }
}
