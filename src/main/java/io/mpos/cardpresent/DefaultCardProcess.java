/*
 * Reads a single card through the card component of a connected accessory. It runs as a chain of
 * asynchronous steps, each started from the callback of the one before: connect, check for and
 * apply an accessory update, check that the loyalty-card feature is enabled, read the card, then
 * disconnect or keep the connection, and finish. Progress, failures and aborts are reported
 * through a CardProcessStateTracker, which also receives the accessory's display text through the
 * provider listener. The aborted flag is shared state: requestAbort sets it and cancels the
 * current sub-process where it can, and each later step checks it before starting. The process
 * tracker marks a card process as ongoing from start() until reset().
 */
package io.mpos.cardpresent;

import io.mpos.processing.ProcessingOptions;
import io.mpos.process.CardProcessStateTracker;
import io.mpos.net.tls.DisplayTextHelper;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.card.ReadCardListener;
import io.mpos.accessories.components.card.parameters.CardParameters;
import io.mpos.accessories.components.card.parameters.ReadCardParameters;
import io.mpos.accessories.displayupdate.DisplayUpdateSupport;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.ProviderComponentListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactionprovider.AccessoryConnectListener;
import io.mpos.transactionprovider.AccessoryDisconnectListener2;
import io.mpos.transactionprovider.AccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryUpdateListener;
import io.mpos.transactionprovider.CardProcess;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;
import io.mpos.transactionprovider.ReadCardProcessListener;
import io.mpos.transactions.CardDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionState;

public class DefaultCardProcess implements ProviderComponentListener, CardProcess {

	/**
	 * Shared profiler singleton; start() resets it and begins a measurement, and finish() ends and
	 * persists that measurement.
	 */
	protected Profiler profiler = Profiler.getInstance();
	private EventDispatcher eventDispatcher;
	private DefaultAccessoryModule accessoryModule;
	private Provider provider;
	private ProcessTracker processTracker;
	private final AccessoryParameters accessoryParameters;

	private Accessory accessory;
	private AccessoryProcess connectProcess;
	private AccessoryProcess updateProcess;
	private CardComponent cardComponent;
	private CardDetails cardDetails;
	/**
	 * Only requestAbort sets this and nothing clears it, so once it is set every later step check
	 * ends in abort().
	 */
	private boolean aborted;

    /**
     * Built with the listener and the event dispatcher, and every state change of this process
     * goes through it; canBeAborted and requestAbort base their decisions on its current details.
     */
    private CardProcessStateTracker processDetails;

	public DefaultCardProcess(final Provider provider, DefaultAccessoryModule accessoryModule, ProcessTracker processTracker,
							  final AccessoryParameters accessoryParameters, final ReadCardProcessListener listener) {
		this.provider = provider;
		// The check runs before the cast to DefaultProvider below, so a null provider gives this
		// message instead of a NullPointerException; a Provider of another class fails that cast
		// with a ClassCastException.
		if (this.provider == null) {
			throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
		}
        this.eventDispatcher = ((DefaultProvider) provider).getPlatformToolkit().getEventDispatcher();
        this.accessoryModule = accessoryModule;
		this.processTracker = processTracker;
		this.accessoryParameters = accessoryParameters;

        this.processDetails = new CardProcessStateTracker("CardProcess", this, listener, eventDispatcher);

        // Registered at construction rather than in start(), so display updates reach the tracker
        // from the beginning; the listener is removed only in reset().
        addProviderListener();
	}

	public void start() {
		profiler.resetFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);
		profiler.beginMeasurement(Profiler.Category.TRANSACTION_PROVIDER_CARD_PROCESS, "starting reading card using DefaultCardProcess");

		// Cleared again in reset(), which every finishing path reaches through finish().
		processTracker.setCardProcessOngoing(true);
		connect();
	}

	/**
	 * Callers pass disconnect as true once an accessory has been stored, because disconnect()
	 * reads that accessory; before then only finish() runs.
	 */
	private void failWithError(MposError mposError, boolean disconnect) {
        this.processDetails.fail(mposError);

		if (disconnect) {
			disconnect();
		}
		else {
			finish();
		}
	}

	/**
	 * Marks the details as aborted and then ends the same way as failWithError, with the flag
	 * choosing between releasing the accessory and finishing at once.
	 */
	private void abort(boolean disconnect) {
        this.processDetails.updateStateDetails(CardProcessDetailsStateDetails.ABORTED);

		if (disconnect) {
			disconnect();
		}
		else {
			finish();
		}
	}

	private void connect() {
	    // The connecting state is reported only when no connection exists yet; for an accessory
	    // that is already connected, connectToAccessory still runs and its callback continues the
	    // chain.
	    if (!accessoryModule.isConnected(accessoryParameters)) {
            this.processDetails
                    .updateStateDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY);
        }
		connectToAccessory();
	}

	@Override
	public boolean canBeAborted() {
		CardProcessDetailsState processState = processDetails.getDetails().getProcessStateValue();

		// Abort is allowed only while connecting or while waiting for a card; in any other state
		// this returns false, which also makes requestAbort return false.
		switch (processState) {
			case CONNECTING_TO_ACCESSORY: return true;
			case WAITING_FOR_CARD_PRESENTATION: return true;
			default: return false;
		}
	}

	private void connectToAccessory() {
		// An abort requested before connecting ends without disconnecting, because no accessory
		// has been stored yet.
		if (aborted) {
			abort(false);
			return;
		}
		// Kept so that requestAbort can cancel the connect while the details are still
		// CONNECTING_TO_ACCESSORY.
		connectProcess = accessoryModule.connectToAccessory(accessoryParameters, new AccessoryConnectListener() {

			@Override
			public void onCompleted(AccessoryProcess provider, Accessory accessory, AccessoryProcessDetails accessoryProcessDetails) {
				if (accessoryProcessDetails.getState() == AccessoryProcessDetailsState.ABORTED) {
					Log.i("CardProcess", "accessory cancel connect success");
					abort(false);
					return;
				}
				// Only FAILED with an error counts as a failure; any other state that is not
				// ABORTED takes the success branch and stores the accessory.
				if (accessoryProcessDetails.getState() == AccessoryProcessDetailsState.FAILED && accessoryProcessDetails.getError() != null) {
					Log.i("CardProcess", "accessory connect failure");
					MposError mposError = accessoryProcessDetails.getError();
					failWithError(mposError, false);
				}
				else {
					Log.i("CardProcess", "accessory connect success");
					DefaultCardProcess.this.accessory = accessory;
					// The cast assumes the CARD component implements CardComponent; a null result
					// means the accessory has no card reader, and the process fails with
					// ACCESSORY_COMPONENT_NOT_FOUND and disconnects.
					cardComponent = (CardComponent)DefaultCardProcess.this.accessory.getAccessoryComponent(AccessoryComponentType.CARD);
					if (cardComponent != null) {
						updateAccessory();
					}
					else {
						MposError mposError = new DefaultMposError(ErrorType.ACCESSORY_COMPONENT_NOT_FOUND, "Accessory " + accessory.getType() + " does not support reading loyalty cards");
						failWithError(mposError, true);
					}
				}
			}

			@Override
			public void onStatusChanged(AccessoryProcess provider, Accessory accessory, AccessoryProcessDetails accessoryProcessDetails) {
			}
		});
	}

	private void updateAccessory() {
		// From here on an accessory is stored, so an abort goes through disconnect(), which may
		// keep a keep-alive connection open, before finishing.
		if (aborted) {
			abort(true);
			return;
		}
		updateProcess = accessoryModule.updateAccessory(accessory, new AccessoryUpdateListener() {

			@Override
			public void onCompleted(AccessoryProcess provider, Accessory accessory, AccessoryProcessDetails accessoryProcessDetails) {
				// The feature check runs before the update result is examined, so when the feature
				// is off even an aborted or failed update ends with SDK_FEATURE_NOT_ENABLED; the
				// configuration is read only after connecting and updating.
				if (!isReadLoyaltyCardEnabled()) {
					MposError mposError = new DefaultMposError(ErrorType.SDK_FEATURE_NOT_ENABLED, "Read loyalty card feature not enabled");
					failWithError(mposError, true);
					return;
				}
				if (accessoryProcessDetails.getState() == AccessoryProcessDetailsState.ABORTED) {
					Log.i("CardProcess", "accessory update cancelled");
					abort(true);
					return;
				}
				if (accessoryProcessDetails.getState() == AccessoryProcessDetailsState.FAILED && accessoryProcessDetails.getError() != null) {
					Log.i("CardProcess", "accessory update failed: " + accessoryProcessDetails.getError());
					MposError mposError = accessoryProcessDetails.getError();
					failWithError(mposError, true);
				}
				else {
					Log.i("CardProcess", "accessory update success");
					readCard();
				}
			}

			@Override
			public void onStatusChanged(AccessoryProcess provider, Accessory accessory, AccessoryProcessDetails accessoryProcessDetails) {
				// Maps the update's sub-states onto connect sub-states of the card process, so the
				// overall state stays connecting; other sub-states change nothing, and
				// requestAbort cancels the update only in the checking-for-update sub-state.
				switch (accessoryProcessDetails.getStateDetails()) {
					case CHECKING_FOR_UPDATE:
						DefaultCardProcess.this.processDetails
								.updateStateDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE);
						break;
					case UPDATING_ACCESSORY:
						DefaultCardProcess.this.processDetails
								.updateStateDetails(CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_UPDATING);
						break;
				}
			}
		});
	}

	private void readCard() {
		if (aborted) {
			abort(true);
			return;
		}
        // Entering this state makes the process abortable again, and requestAbort then calls
        // cardComponent.abort(), whose outcome returns through aborted() below.
        this.processDetails.updateStateDetails(CardProcessDetailsStateDetails.WAITING_FOR_CARD_PRESENTATION);

        ReadCardParameters parameters = new CardParameters.Builder().readCard().build();
		cardComponent.readCard(parameters, new ReadCardListener() {

			@Override
			public void success(CardDetails cardDetails) {
				Log.i("CardProcess", "read card success");
                DefaultCardProcess.this.processDetails.updateStateDetails(CardProcessDetailsStateDetails.COMPLETED);
				// COMPLETED is reported before the details are stored and disconnect runs; reset()
				// does not clear cardDetails, so getCardDetails still returns them after finish.
				DefaultCardProcess.this.cardDetails = cardDetails;
				disconnect();
			}

			@Override
			public void failure(MposError mposError) {
				Log.i("CardProcess", "read card failure:" + mposError);
				failWithError(mposError, true);
			}

			@Override
			public void aborted() {
				Log.i("CardProcess", "read card aborted");
				abort(true);
			}
		});

	}

	/**
	 * Every path into this method ends in finish(), either at once or from the disconnect
	 * callback.
	 */
	private void disconnect() {
		// keep-alive connections stay open unless the accessory became unavailable
		if (accessoryParameters.isKeepAlive() && accessory.getConnectionState() != AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
			finish();
		}
		else {
			accessoryModule.disconnectFromAccessory(accessory, new AccessoryDisconnectListener2() {

				@Override
				public void onCompleted(AccessoryProcess provider, Accessory accessory, AccessoryProcessDetails accessoryProcessDetails) {
					// A disconnect error is only logged and finish() runs either way, so the
					// result already reported (completed, failed or aborted) does not change.
					if (accessoryProcessDetails.getError() != null) {
						Log.i("CardProcess", "accessory disconnect failure: " + accessoryProcessDetails.getError());
					}
					else {
						Log.i("CardProcess", "accessory disconnect success");
					}
					finish();
				}

				@Override
				public void onStatusChanged(AccessoryProcess provider, Accessory accessory, AccessoryProcessDetails accessoryProcessDetails) {
				}
			});
		}
	}

	private boolean isReadLoyaltyCardEnabled() {
		// Casts to DefaultProvider as the constructor does; when there is no processing options
		// container, the feature counts as not enabled.
		Configuration configuration = ((DefaultProvider)provider).getOnlineConfiguration();
		if (configuration.getProcessingOptionsContainer()!= null) {
			return configuration.getProcessingOptionsContainer().supportsFeature(ProcessingOptions.Feature.READ_LOYALTY_CARD);
		}
		return false;
	}

	private void addProviderListener() {
		provider.addProviderComponentListener(this);
	}

	private void removeProviderListener() {
		provider.removeProviderComponentListener(this);
	}

	/**
	 * The tracker is completed first, then the profiler measurement is ended and persisted, and
	 * last reset() drops the accessory, the listener and the ongoing flag.
	 */
	private void finish() {
        this.processDetails.complete();
		profiler.endMeasurement(Profiler.Category.TRANSACTION_PROVIDER_CARD_PROCESS, "completed read card");
		profiler.persistFromTriggerSource(Profiler.TriggerSource.TRANSACTION_PROVIDER);

		reset();
	}

	private void reset() {
		accessory = null;
		removeProviderListener();
		processTracker.setCardProcessOngoing(false);
	}

	@Override
	public void onTransactionStateChange(Transaction transaction, TransactionState transactionState, boolean receiptAvailable) {
	}

    @Override
    public CardDetails getCardDetails() {
        return this.cardDetails;
    }


    /**
     * Returns true only for the first accepted request, because the aborted flag makes any later
     * call return false; true means the abort was accepted, not that it has finished, and the
     * final state arrives later through abort() and the tracker.
     */
    @Override
    public boolean requestAbort() {
        if (canBeAborted() && !aborted) {
            aborted = true;
            CardProcessDetailsState processState = processDetails.getDetails().getProcessStateValue();
            CardProcessDetailsStateDetails processStateDetails = processDetails.getDetails()
                    .getDetailsValue();
            // The connect or update is cancelled only when the matching process says it can be. In
            // other connect sub-states, such as UPDATING, nothing is cancelled here. The flag then
            // stops the process at the next step check, for example in readCard().
            if (processState == CardProcessDetailsState.CONNECTING_TO_ACCESSORY
                    && (processStateDetails == CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY
                        && connectProcess != null
                        && connectProcess.canBeAborted())) {
                Log.d("CardProcess",
                        "cancelling connect to accessory");
                connectProcess.requestAbort();
            } else if (processState == CardProcessDetailsState.CONNECTING_TO_ACCESSORY
                    && (processStateDetails == CardProcessDetailsStateDetails.CONNECTING_TO_ACCESSORY_CHECKING_FOR_UPDATE
                        && updateProcess != null && updateProcess.canBeAborted())) {
                Log.d("CardProcess",
                        "cancelling accessory update");
                updateProcess.requestAbort();
            } else if (processState == CardProcessDetailsState.WAITING_FOR_CARD_PRESENTATION
                    && cardComponent != null) {
                Log.d("CardProcess",
                        "aborting read card on the card component");
                cardComponent.abort();
            } else if (processState != CardProcessDetailsState.CONNECTING_TO_ACCESSORY) {
                Log.d("CardProcess",
                        "nothing to abort at the moment, will quit gracefully");
            }

            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onAccessoryStateChange(Accessory accessory, AccessoryState accessoryState) {

    }

    /**
     * Keeps the current state and state details and replaces only the information text with the
     * formatted display strings.
     */
    @Override
    public void onDisplayUpdate(String[] strings, DisplayUpdateType displayUpdateType, DisplayUpdateSupport displayUpdateSupport) {
        CardProcessDetails currentDetails = this.processDetails.getDetails();
        this.processDetails.updateState(
                currentDetails.getState(),
                currentDetails.getStateDetails(),
                DisplayTextHelper.formatForDisplay(strings)
        );
    }
}
