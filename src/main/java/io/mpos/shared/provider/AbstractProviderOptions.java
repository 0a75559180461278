/*
 * Base holder for provider options: provider mode, merchant identifier, merchant secret key and
 * supported transaction actions, all fixed by the constructor and exposed through the
 * ProviderOptions getters. toString prints every field but masks the secret key.
 */
package io.mpos.shared.provider;

import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

public abstract class AbstractProviderOptions implements ProviderOptions {

    protected ProviderMode mProviderMode;
    /**
     * The empty-set initializer is always overwritten by the constructor, so the field holds
     * whatever the caller passes, including null.
     */
    protected EnumSet<TransactionAction> mSupportedActions = EnumSet.noneOf(TransactionAction.class);
    protected String mMerchantSecretKey;
    protected String mMerchantIdentifier;

    protected AbstractProviderOptions(ProviderMode aProviderMode, String aMerchantIdentifier, String aMerchantSecretKey, EnumSet<TransactionAction> aSupportedActions) {
        this.mProviderMode = aProviderMode;
        // The caller's EnumSet is stored and returned as-is, so later changes to it by the caller
        // appear in getSupportedActions.
        this.mSupportedActions = aSupportedActions;
        this.mMerchantSecretKey = aMerchantSecretKey;
        this.mMerchantIdentifier = aMerchantIdentifier;
    }

    @Override
    public String getMerchantIdentifier() {
        return mMerchantIdentifier;
    }

    @Override
    public String getMerchantSecretKey() {
        return mMerchantSecretKey;
    }

    @Override
    public ProviderMode getProviderMode() {
        return mProviderMode;
    }

    @Override
    public EnumSet<TransactionAction> getSupportedActions() {
        return mSupportedActions;
    }

    /**
     * The output masks the merchant secret key.
     */
    @Override
    public String toString() {
        // The secret key prints as '****' whenever it is non-null and as null otherwise; the
        // identifier is printed unmasked in single quotes.
        return "AbstractProviderOptions{" +
                "mProviderMode=" + mProviderMode +
                ", mSupportedActions=" + mSupportedActions +
                ", mMerchantSecretKey=" + (mMerchantSecretKey == null ? "null" : "'****'") +
                ", mMerchantIdentifier='" + mMerchantIdentifier + '\'' +
                '}';
    }
}
