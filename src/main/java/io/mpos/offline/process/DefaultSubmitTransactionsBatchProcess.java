/*
 * Runs one batch submission of stored offline transactions through the provider and reports the
 * outcome to the caller's listener. runSubmission resets the profiler and opens a measurement,
 * then hands batchListener to the provider. When the provider calls back, the submitted
 * transactions and error are wrapped in a details object and passed to the caller's listener
 * through the platform event dispatcher.
 */
package io.mpos.offline.process;

import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.listener.SubmitTransactionsBatchListener;
import io.mpos.transactionprovider.SubmitTransactionsBatchProcess;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessListener;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

public class DefaultSubmitTransactionsBatchProcess implements SubmitTransactionsBatchProcess {

	private final Profiler profiler = Profiler.getInstance();
	private final DefaultProvider provider;
	private final SubmitTransactionsBatchProcessListener listener;
	private final EventDispatcher eventDispatcher;

	/**
	 * This is the provider callback for this process. It does no filtering, so every completion
	 * the provider sends to it is forwarded.
	 */
	private SubmitTransactionsBatchListener batchListener = new SubmitTransactionsBatchListener() {
		@Override
		public void onSubmitTransactionsBatchCompleted(List<SubmittedTransaction> submittedTransactions, MposError error) {
			SubmitTransactionsBatchProcessDetailsImpl details =
					new SubmitTransactionsBatchProcessDetailsImpl(submittedTransactions, error);
			notifyCompleted(details);
		}
	};

	public DefaultSubmitTransactionsBatchProcess(Provider provider, SubmitTransactionsBatchProcessListener listener) {
		this.provider = (DefaultProvider) provider;
		this.listener = listener;
		eventDispatcher = this.provider.getPlatformToolkit().getEventDispatcher();
	}

	/**
	 * The listener call is handed to the event dispatcher rather than made directly inside the
	 * provider callback.
	 */
	private void notifyCompleted(final SubmitTransactionsBatchProcessDetails details) {
		eventDispatcher.fire(new Runnable() {
			@Override
			public void run() {
				listener.onCompleted(details);
			}
		});
	}

	private void submitTransactions() {
		Log.d("SubmitTxProcess", "submitTransactions");
		provider.submitTransactionsBatch(batchListener);
	}

	/**
	 * The profiler reset and measurement start come before the provider call, so the measurement
	 * spans the whole submission.
	 */
	public void runSubmission() {
		profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
		profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_SUBMIT_TRANSACTIONS_PROCESS, "submitting transaction using process DefaultSubmitTransactionsBatchProcess");
		submitTransactions();
	}

}
