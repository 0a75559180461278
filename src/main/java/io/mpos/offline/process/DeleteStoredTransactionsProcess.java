/*
 * Deletes the offline transactions the provider has stored and notifies the listener when that is
 * done. execute gives the provider a callback that turns success into a null error and failure
 * into the provider's error. The callback then fires the listener through the platform event
 * dispatcher.
 */
package io.mpos.offline.process;

import io.mpos.net.tls.Callback;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.transactionprovider.DeleteStoredTransactionsListener;

public class DeleteStoredTransactionsProcess {

    private final DefaultProvider provider;
    private final DeleteStoredTransactionsListener listener;
    private final EventDispatcher eventDispatcher;

    public DeleteStoredTransactionsProcess(Provider provider, DeleteStoredTransactionsListener listener) {
        this.provider = (DefaultProvider) provider;
        this.listener = listener;
        eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();
    }

    private void notifyCompleted(final MposError error) {
        eventDispatcher.fire(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(error);
            }
        });
    }

    public void execute() {
        // The success result carries no data: it is cast to Void and discarded, so the listener
        // only learns whether an error occurred.
        provider.deleteStoredTransactions(new Callback() {
            public void handleSuccess(Void aVoid) {
                notifyCompleted(null);
            }

            @Override
            public void onFailure(MposError mposError) {
                notifyCompleted(mposError);
            }

            @Override
            public void onSuccess(Object result) {
                handleSuccess((Void) result);
            }
        });
    }

}
