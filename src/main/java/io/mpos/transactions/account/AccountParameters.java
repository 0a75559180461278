/*
 * Serializable account description holding a type, a payment-details scheme, a source and a
 * shopper account identifier, exposed only through getters. Its package-private constructor copies
 * the three values from a DefaultWalletBuilder and fixes the type to WALLET.
 */
package io.mpos.transactions.account;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.io.Serializable;

public class AccountParameters implements Serializable {

    public static class Builder {

        /**
         * Returns a new WalletBuilder on each call; Builder itself keeps no state.
         */
        public WalletBuilder wallet() {
            return new WalletBuilder();
        }

    }

    public enum Type {
        WALLET
    }

    private Type mType;
    private PaymentDetailsScheme mScheme;
    private String mShopperAccountIdentifier;
    private PaymentDetailsSource mSource;

    private AccountParameters() {

    }

    AccountParameters(DefaultWalletBuilder builder) {
        this.mType = Type.WALLET;
        this.mScheme = builder.scheme;
        this.mSource = builder.source;
        this.mShopperAccountIdentifier = builder.shopperAccountIdentifier;
    }

    public PaymentDetailsScheme getScheme() {
        return mScheme;
    }

    public String getShopperAccountIdentifier() {
        return mShopperAccountIdentifier;
    }

    public PaymentDetailsSource getSource() {
        return mSource;
    }

    public Type getType() {
        return mType;
    }
}
