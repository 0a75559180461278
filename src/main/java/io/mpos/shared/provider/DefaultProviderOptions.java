/*
 * Concrete options type that adds no behaviour of its own; the constructor passes all four
 * arguments unchanged to AbstractProviderOptions.
 */
package io.mpos.shared.provider;

import io.mpos.provider.ProviderMode;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

public class DefaultProviderOptions extends AbstractProviderOptions {

    public DefaultProviderOptions(ProviderMode aProviderMode, String aMerchantIdentifier, String aMerchantSecretKey, EnumSet<TransactionAction> aSupportedActions) {
        super(aProviderMode, aMerchantIdentifier, aMerchantSecretKey, aSupportedActions);
    }
}
