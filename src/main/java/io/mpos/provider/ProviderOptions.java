package io.mpos.provider;

import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * The options a {@link Provider} is created with: mode, merchant credentials and the allowed actions.
 */
public interface ProviderOptions {

    String getMerchantIdentifier();

    String getMerchantSecretKey();

    ProviderMode getProviderMode();

    /**
     * The allowed actions; as an EnumSet it holds each action at most once.
     */
    EnumSet<TransactionAction> getSupportedActions();
}
