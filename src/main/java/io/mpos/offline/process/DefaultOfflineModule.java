/*
 * Routes the offline operations of the transaction provider. Refunds and card transactions go to
 * processes built by the injected factory and are started at once; deletes go to the delete
 * processes; lookups and queries go straight to the provider through temporary listeners. Each
 * delete, lookup and query raises the tracker's non-card counter before it starts and lowers it in
 * its completion callback before forwarding to the caller's listener, so the counter reflects
 * calls still in flight. Lookups and queries also reset the profiler for the offline trigger
 * source at start and persist it on completion. Card transactions and batch submissions are
 * refused while the tracker reports one of their own kind running.
 */
package io.mpos.offline.process;

import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.process.TransactionProcessFactory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.DeleteStoredConfigurationsListener;
import io.mpos.transactionprovider.DeleteStoredTransactionsListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactionprovider.LookupTransactionListener;
import io.mpos.transactionprovider.QueryTransactionsListener;
import io.mpos.transactionprovider.StartableTransactionProcess;
import io.mpos.transactionprovider.SubmitTransactionsBatchProcess;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactionprovider.offline.OfflineModule;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessListener;
import io.mpos.transactionprovider.processparameters.TransactionProcessParameters;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.List;

import static java.util.Arrays.asList;

public class DefaultOfflineModule implements OfflineModule {

	private final Profiler profiler = Profiler.getInstance();
	private final TransactionProcessFactory processFactory;
	private final DefaultProvider provider;
	private final ProcessTracker processTracker;

	public DefaultOfflineModule(Provider provider, ProcessTracker processTracker, TransactionProcessFactory processFactory) {
		// The provider is cast to DefaultProvider because the delete, lookup, query and batch
		// calls below are made on that type; any other Provider implementation fails here with a
		// ClassCastException.
		this.provider = (DefaultProvider) provider;
		this.processTracker = processTracker;
		this.processFactory = processFactory;
	}

	@Override
	public TransactionProcess amendTransaction(TransactionParameters transactionParameters, BasicTransactionProcessListener listener) {
		ParameterValidator.checkNull(
				asList(transactionParameters, listener),
				asList("transactionParameters", "listener"));
		// Only refund parameters can be amended; any other parameters type is rejected with
		// PARAMETER_INVALID before a process is created.
		if (transactionParameters.getParametersType() != TransactionParameters.Type.REFUND) {
			throw new MposRuntimeException(new DefaultMposError(ErrorType.PARAMETER_INVALID, "Cannot create a process for " + transactionParameters.getParametersType() + " TransactionParameters!"));
		}

		StartableTransactionProcess transactionProcess = processFactory.createOfflineRefundProcess(transactionParameters, listener);
		// The process is started before it is returned, so the caller gets back a process that is
		// already running.
		transactionProcess.start();

		return transactionProcess;
	}

	@Override
	public void deleteStoredConfigurations(final DeleteStoredConfigurationsListener listener) {
		ParameterValidator.checkNull(asList(listener), asList("listener"));

		// The count is raised before the process runs, so the tracker already shows it ongoing
		// even if completion comes back immediately. The wrapping listener lowers the count before
		// calling the caller's listener, so the caller sees the tracker already updated.
		processTracker.incrementNonCardProcessOngoing();
		new DeleteStoredConfigurationsProcess(provider, new DeleteStoredConfigurationsListener() {
			@Override
			public void onCompleted(MposError error) {
				processTracker.decrementNonCardProcessOngoing();
				listener.onCompleted(error);
			}
		}).execute();
	}

	@Override
	public void deleteStoredTransactions(final DeleteStoredTransactionsListener listener) {
		ParameterValidator.checkNull(asList(listener), asList("listener"));

		// Same counting pattern as for configuration deletes: one increment here and one decrement
		// in the wrapped onCompleted, whether or not an error is passed.
		processTracker.incrementNonCardProcessOngoing();
		new DeleteStoredTransactionsProcess(provider, new DeleteStoredTransactionsListener() {
			@Override
			public void onCompleted(MposError error) {
				processTracker.decrementNonCardProcessOngoing();
				listener.onCompleted(error);
			}
		}).execute();
	}

	@Override
	public void lookupTransaction(final String transactionIdentifier, final LookupTransactionListener listener) {
		// A null or empty identifier is rejected before anything is counted, so a bad call leaves
		// the tracker untouched.
		ParameterValidator.checkNullOrEmpty(asList(transactionIdentifier), asList("transactionIdentifier"));

		processTracker.incrementNonCardProcessOngoing();
		profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, TransactionMode.OFFLINE);
		// The listener is registered before the lookup is issued, so a result delivered during
		// that call is not missed. Callbacks for other identifiers are ignored. On a match, the
		// listener lowers the counter, unregisters itself, persists the profiler and reports to
		// the caller with either the transaction or the error, the other being null.
		provider.addTransactionLookupWithTransactionIdentifierListener(new TransactionLookupWithTransactionIdentifierListener() {
			@Override
			public void onTransactionLookupWithTransactionIdentifierFailure(final String identifier, final MposError error) {
				// The identifier comparison ties this callback to this request; a null identifier
				// never matches.
				if (identifier != null && identifier.equals(transactionIdentifier)) {
					processTracker.decrementNonCardProcessOngoing();
					provider.removeTransactionLookupWithTransactionIdentifierListener(this);
					profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
					listener.onCompleted(transactionIdentifier, null, error);
				}
			}

			@Override
			public void onTransactionLookupWithTransactionIdentifierSuccess(final String identifier, final Transaction transaction) {
				if (identifier != null && identifier.equals(transactionIdentifier)) {
					processTracker.decrementNonCardProcessOngoing();
					provider.removeTransactionLookupWithTransactionIdentifierListener(this);
					profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
					listener.onCompleted(transactionIdentifier, transaction, null);
				}
			}
		});
		provider.lookupTransactionWithTransactionIdentifierOffline(transactionIdentifier);
	}

	@Override
	public void queryTransactions(FilterParameters filterParameters, boolean sortDescending, int offset, int limit,
								  final QueryTransactionsListener listener) {

		// A null filter is replaced by an empty builder-made filter. The same object is captured
		// as queryFilter, so the match check below compares against exactly what is sent to the
		// provider.
		if (filterParameters == null) {
			filterParameters = new FilterParameters.Builder().build();
		}
		final FilterParameters queryFilter = filterParameters;
		processTracker.incrementNonCardProcessOngoing();
		profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER, TransactionMode.OFFLINE);
		// The provider listener is shared by all queries, so each callback checks the query
		// parameters and ignores results for other queries. It removes itself only on its own match.
		provider.addQueryTransactionsListener(new io.mpos.provider.listener.QueryTransactionsListener() {
			// Matches a callback to this query only when filter (by equals), sort flag, offset and
			// limit are all identical. For example, a query with offset 0 and limit 20 ignores a
			// result for offset 20 and limit 20, so two page requests in flight each receive their
			// own page.
			private boolean isOwnQuery(FilterParameters filter, boolean sort, int resultOffset, int resultLimit) {
				return queryFilter.equals(filter) && sort == sortDescending
						&& resultOffset == offset && resultLimit == limit;
			}

			@Override
			public void onQueryTransactionsFailure(FilterParameters filterParameters, boolean sortAscending, int offset, int limit, MposError error) {
				if (!isOwnQuery(filterParameters, sortAscending, offset, limit)) {
					return;
				}
				processTracker.decrementNonCardProcessOngoing();
				provider.removeQueryTransactionsListener(this);
				profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
				listener.onCompleted(filterParameters, sortAscending, offset, limit, null, error);

			}

			@Override
			public void onQueryTransactionsSuccess(FilterParameters filterParameters, boolean sortAscending, int offset, int limit, List<Transaction> transactions) {
				if (!isOwnQuery(filterParameters, sortAscending, offset, limit)) {
					return;
				}
				processTracker.decrementNonCardProcessOngoing();
				provider.removeQueryTransactionsListener(this);
				profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
				listener.onCompleted(filterParameters, sortAscending, offset, limit, transactions, null);

			}
		});
		// The query is issued only after the listener is registered, so a result delivered during
		// this call is still matched.
		provider.queryTransactionsOffline(filterParameters, sortDescending, offset, limit);
	}

	@Override
	public TransactionProcess startTransaction(TransactionParameters transactionParameters, AccessoryParameters accessoryParameters,
						   TransactionProcessParameters transactionProcessParameters, TransactionProcessListener listener) {
		ParameterValidator.checkNull(
				asList(transactionParameters, accessoryParameters, listener),
				asList("transactionParameters", "accessoryParameters", "listener"));

		// Only one card process may run at a time; a start while one is ongoing throws
		// TRANSACTION_BUSY instead of creating a process.
		if (processTracker.isCardProcessOngoing()) {
			throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is already ongoing!");
		}

		StartableTransactionProcess transactionProcess = processFactory.createOfflineProcess(transactionParameters, accessoryParameters, transactionProcessParameters, listener);
		transactionProcess.start();

		return transactionProcess;
	}

	@Override
	public SubmitTransactionsBatchProcess submitTransactionsBatch(final SubmitTransactionsBatchProcessListener listener) {
		ParameterValidator.checkNull(asList(listener), asList("listener"));

		// Only one batch submission may run. The flag checked here is the one set below and
		// cleared by the wrapping listener on completion.
		if (processTracker.isBatchSubmissionProcessOngoing()) {
			throw new MposRuntimeException(ErrorType.TRANSACTION_BUSY, "A process is already ongoing!");
		}

		DefaultSubmitTransactionsBatchProcess process = new DefaultSubmitTransactionsBatchProcess(provider, new SubmitTransactionsBatchProcessListener() {
			@Override
			public void onCompleted(SubmitTransactionsBatchProcessDetails details) {
				processTracker.setBatchSubmissionProcessOngoing(false);
				listener.onCompleted(details);
			}
		});

		// Setting the flag before runSubmission, not after, means a completion that arrives during
		// the call clears it last. Otherwise the flag would be set to true afterwards and never
		// cleared.
		processTracker.setBatchSubmissionProcessOngoing(true);
		process.runSubmission();
		return process;
	}

}
