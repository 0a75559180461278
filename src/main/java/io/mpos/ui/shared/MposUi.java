package io.mpos.ui.shared;

import android.content.Context;

import io.mpos.Mpos;
import io.mpos.provider.ProviderMode;
import io.mpos.transactionprovider.TransactionProvider;

/**
 * Holds the transaction provider that the app's payment screens use.
 */
public class MposUi {

    private final TransactionProvider transactionProvider;

    private MposUi(TransactionProvider transactionProvider) {
        this.transactionProvider = transactionProvider;
    }

    /**
     * Creates the SDK's transaction provider for the merchant in the given mode.
     */
    public static MposUi initialize(Context context, ProviderMode providerMode, String merchantIdentifier, String merchantSecret) {
        // Each call creates a new provider inside a new MposUi. This class keeps no instance, so
        // callers hold on to the returned one.
        return new MposUi(Mpos.createTransactionProvider(context, providerMode, merchantIdentifier, merchantSecret));
    }

    public TransactionProvider getTransactionProvider() {
        return transactionProvider;
    }
}
