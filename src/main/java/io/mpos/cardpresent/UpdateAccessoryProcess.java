/*
 * Drives one accessory through an update check, an optional provisioning step and an optional
 * update, and reports each stage to a caller listener on the event dispatcher. start() checks the
 * connection, then checkUpdateRequirement() registers the update listener and asks the provider
 * for the requirement, online or offline. In online mode a not whitelisted result leads to
 * provisionAccessory(), and a successful provisioning runs the check again. An available update
 * leads to updateAccessory(). Every outcome ends in complete(), fail() or abort(), which store the
 * terminal details and call notifyCompleted(). The aborted flag is shared by these steps and takes
 * effect only at the start of the next one.
 */
package io.mpos.cardpresent;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.accessories.AccessoryUpdateRequirementStatus;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.process.ProcessDetailsMapper;
import io.mpos.net.tls.DisplayTextHelper;
import io.mpos.platform.EventDispatcher;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.AccessoryProvisionListener;
import io.mpos.provider.listener.AccessoryUpdateListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.transactionprovider.DefaultAccessoryModule;
import io.mpos.shared.transactionprovider.StartableAccessoryProcess;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;
import io.mpos.transactions.TransactionMode;

public class UpdateAccessoryProcess implements StartableAccessoryProcess {

	private final DefaultProvider provider;
	private final DefaultAccessoryModule accessoryModule;
	private final EventDispatcher eventDispatcher;
	/**
	 * Latest process details. Each status change replaces the object, and isFinished() and
	 * canBeAborted() read it.
	 */
	private AccessoryProcessDetails details;
	/**
	 * Caller listener. It is set to null once completion has been delivered, so no status changes
	 * are sent after that.
	 */
	private io.mpos.transactionprovider.AccessoryUpdateListener listener;
	private Accessory accessory;
	/**
	 * Selects the online or offline check and decides whether provisioning and updating are
	 * allowed. The constructor overwrites this default.
	 */
	private TransactionMode transactionMode = TransactionMode.ONLINE;
	// Set by requestAbort(); the abort takes effect at the next step of the process
	private boolean aborted;
	
	/**
	 * Fails fast without a provider. The provider must also be a DefaultProvider, or the cast
	 * below throws ClassCastException. Details start as INITIALIZED without notifying the
	 * listener.
	 */
	public UpdateAccessoryProcess(Provider provider, TransactionMode transactionMode, EventDispatcher eventDispatcher, DefaultAccessoryModule accessoryModule, Accessory accessory, io.mpos.transactionprovider.AccessoryUpdateListener listener) {
		if (provider == null) {
			throw new IllegalStateException("no provider to work with. You have to create a TransactionProvider first.");
		}
		this.provider = (DefaultProvider) provider;
		this.transactionMode = transactionMode;
		this.eventDispatcher = eventDispatcher;
		this.accessoryModule = accessoryModule;
		this.accessory = accessory;
		this.listener = listener;
		details = createDetails(AccessoryProcessDetailsStateDetails.INITIALIZED, null);
	}

	private AccessoryUpdateListener accessoryUpdateListener = new AccessoryUpdateListener() {
		@Override
		public void onAccessoryCheckUpdateFailure(Accessory accessory, MposError mposError) {
			Log.i("UpdateAccessoryProcess", "acc update check failure " + mposError);
			// Only an online process can recover from a not whitelisted accessory, by provisioning
			// it. The update listener is removed here, and checkUpdateRequirement() adds it again
			// once provisioning succeeds.
			if (mposError.getErrorType() == ErrorType.ACCESSORY_NOT_WHITELISTED && transactionMode == TransactionMode.ONLINE) {
				provider.removeAccessoryUpdateListener(accessoryUpdateListener);
				provisionAccessory();
			} else {
				Log.i("UpdateAccessoryProcess", "accessory checkupdate failure=" + mposError);
				Log.e("UpdateAccessoryProcess", "the error:", mposError.getException());
				fail(mposError);
			}
		}

		@Override
		public void onAccessoryCheckUpdateSuccess(Accessory accessory, AccessoryUpdateRequirement accessoryUpdateRequirement) {
			Log.i("UpdateAccessoryProcess", "acc update check success");
			AccessoryUpdateRequirementStatus statusCode = accessoryUpdateRequirement.getUpdateRequirementStatus();
			// With no update available the process finishes at once. Both update-available states
			// lead to updateAccessory(), which fails in offline mode.
			switch (statusCode) {
				case NO_UPDATE_AVAILABLE:
					onAccessoryUpdateSuccess(accessory);
					break;
				case UPDATE_AVAILABLE_BUT_IN_GRACE_PERIOD:
				case UPDATE_AVAILABLE_AND_REQUIRED:
					updateAccessory();
					break;
			}
		}

		@Override
		public void onAccessoryUpdateFailure(Accessory accessory, MposError mposError) {
			Log.i("UpdateAccessoryProcess", "accessory update failure" + mposError);
			fail(mposError);
		}

		@Override
		public void onAccessoryUpdateSuccess(Accessory accessory) {
			Log.i("UpdateAccessoryProcess", "accessory update success");
			complete();
		}
	};

	private AccessoryProvisionListener accessoryProvisionListener = new AccessoryProvisionListener() {

		@Override
		public void onAccessoryProvisionFailure(Accessory accessory, MposError mposError) {
			Log.i("UpdateAccessoryProcess", "accessory provision failed" + mposError);
			// The provision listener is removed on either outcome, because provisioning is a
			// one-shot step of this process.
			provider.removeAccessoryProvisionListener(accessoryProvisionListener);
			// A disabled SDK feature is reported as a not whitelisted accessory
			if (mposError.getErrorType() == ErrorType.SDK_FEATURE_NOT_ENABLED) {
				mposError = new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, mposError.getDeveloperInfo());
			}
			fail(mposError);
		}

		@Override
		public void onAccessoryProvisionSuccess(Accessory accessory) {
			Log.i("UpdateAccessoryProcess", "accessory provision successful");
			// Example in ONLINE mode with a not whitelisted accessory: CHECKING_FOR_UPDATE, then
			// PROVISIONING_ACCESSORY, then back here to CHECKING_FOR_UPDATE. If the result is
			// NO_UPDATE_AVAILABLE, the process ends COMPLETED.
			provider.removeAccessoryProvisionListener(accessoryProvisionListener);
			checkUpdateRequirement();
		}
	};

	/**
	 * The coarse state comes from the state details through ProcessDetailsMapper. The display
	 * lines are the localized, formatted prompt for those same details.
	 */
	private AccessoryProcessDetails createDetails(AccessoryProcessDetailsStateDetails accessoryProcessDetailsStateDetails, MposError mposError) {
		AccessoryProcessDetailsState accessoryDetailsState = ProcessDetailsMapper.toAccessoryState(accessoryProcessDetailsStateDetails);
		String[] information = DisplayTextHelper.formatForDisplay(DisplayTextHelper.localize(ProcessDetailsMapper.toAccessoryPrompt(accessoryProcessDetailsStateDetails)));
		return new DefaultAccessoryProcessDetails(accessoryDetailsState, accessoryProcessDetailsStateDetails, information, mposError);
	}

	private void fail(MposError mposError) {
		details = createDetails(AccessoryProcessDetailsStateDetails.FAILED, mposError);
		notifyCompleted(details);
	}

	/**
	 * ABORTED, FAILED and COMPLETED are terminal. Any other state, or no details, counts as still
	 * running.
	 */
	private boolean isFinished() {
		if (details != null) {
			AccessoryProcessDetailsState state = details.getState();
			switch (state) {
				case ABORTED:
				case FAILED:
				case COMPLETED:
					return true;
				case CREATED:
				case CONNECTING_TO_ACCESSORY:
				case UPDATING_ACCESSORY:
					return false;
			}
		}
		return false;
	}

	/**
	 * The abort flag is checked first, so an abort requested during an earlier step ends the
	 * process here instead of starting a new provider call.
	 */
	private void checkUpdateRequirement() {
		if (aborted) {
			abort();
			return;
		}
		Log.i("UpdateAccessoryProcess", "checking for accessory update");
		// The listener must be in place before the check starts, because the provider reports the
		// result through it.
		provider.addAccessoryUpdateListener(accessoryUpdateListener);
		updateStatus(AccessoryProcessDetailsStateDetails.CHECKING_FOR_UPDATE);
		if (transactionMode == TransactionMode.ONLINE) {
			provider.checkUpdateRequirementForAccessory(accessory);
		} else {
			provider.checkUpdateRequirementForAccessoryOffline(accessory);
		}
	}

	private void updateAccessory() {
		if (aborted) {
			abort();
			return;
		}
		// Offline mode cannot install an update. An available update, even one in its grace
		// period, therefore fails the process with ACCESSORY_REQUIRES_UPDATE.
		if (transactionMode == TransactionMode.OFFLINE) {
			fail(new DefaultMposError(ErrorType.ACCESSORY_REQUIRES_UPDATE, "The accessory requires an update. Accessory cannot be updated offline"));
			return;
		}
		Log.i("UpdateAccessoryProcess", "updating accessory ");
		updateStatus(AccessoryProcessDetailsStateDetails.UPDATING_ACCESSORY);
		provider.updateAccessory(accessory);
	}

	private void provisionAccessory() {
		if (aborted) {
			abort();
			return;
		}
		Log.i("UpdateAccessoryProcess", "provisioning accessory ");
		provider.addAccessoryProvisionListener(accessoryProvisionListener);
		updateStatus(AccessoryProcessDetailsStateDetails.PROVISIONING_ACCESSORY);
		provider.provisionAccessory(accessory);
	}

	/**
	 * Reached only from a step that found the aborted flag set. It ends the process as ABORTED,
	 * with no error.
	 */
	private void abort() {
		details = createDetails(AccessoryProcessDetailsStateDetails.ABORTED, null);
		notifyCompleted(details);
	}

	private void complete() {
		details = createDetails(AccessoryProcessDetailsStateDetails.COMPLETED, null);
		notifyCompleted(details);
	}

	/**
	 * Abort is refused if it was already requested, if the process has ended, or while the
	 * accessory is being updated, so an update in progress runs to its end.
	 */
	@Override
	public boolean canBeAborted() {
		if (aborted) {
			return false;
		} else {
			if (isFinished()) {
				return false;
			} else {
				if (details != null && details.getStateDetails() == AccessoryProcessDetailsStateDetails.UPDATING_ACCESSORY) {
					return false;
				} else {
					return true;
				}
			}
		}
	}

	@Override
	public AccessoryProcessDetails getDetails() {
		return details;
	}

	/**
	 * Only sets the flag. The process stops at its next step; if no further step comes, the
	 * current one finishes normally.
	 */
	@Override
	public boolean requestAbort() {
		if (canBeAborted()) {
			Log.i("UpdateAccessoryProcess", "Abort requested");
			aborted = true;
			return true;
		} else {
			Log.i("UpdateAccessoryProcess", "Cannot be aborted");
			return false;
		}
	}

	/**
	 * Replaces the given accessory with the module's connected one before checking. Without a
	 * connection the process fails at once with ACCESSORY_NOT_CONNECTED.
	 */
	@Override
	public void start() {
		Log.i("UpdateAccessoryProcess", "Requesting accessory update");
		if (accessoryModule.isConnected(accessory)) {
			accessory = accessoryModule.getConnectedAccessory();
			checkUpdateRequirement();
		} else {
			fail(new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED, "no accessory connected to update"));
		}
	}

	/**
	 * Stores new non-terminal details and notifies the listener. Each step calls this just before
	 * its provider call.
	 */
	private void updateStatus(AccessoryProcessDetailsStateDetails accessoryProcessDetailsStateDetails) {
		details = createDetails(accessoryProcessDetailsStateDetails, null);
		notifyStatusChanged(details);
	}

	private void notifyStatusChanged(final AccessoryProcessDetails processDetails) {
		Log.d("UpdateAccessoryProcess", "accessory update status changed: " + processDetails);
		// Skipped when no listener was given or when completion has already cleared it.
		if (listener != null) {
			eventDispatcher.fire(new Runnable() {
				@Override
				public void run() {
					listener.onStatusChanged(UpdateAccessoryProcess.this, accessory, processDetails);
				}
			});
		}
	}

	/**
	 * Removes the update listener so no further update callbacks reach this process. It then sends
	 * the final status and the completion, in that order, on the event dispatcher.
	 */
	private void notifyCompleted(final AccessoryProcessDetails processDetails) {
		Log.d("UpdateAccessoryProcess", "accessory update completed: " + processDetails);
		provider.removeAccessoryUpdateListener(accessoryUpdateListener);
		eventDispatcher.fire(new Runnable() {
			@Override
			public void run() {
				listener.onStatusChanged(UpdateAccessoryProcess.this, accessory, processDetails);
				listener.onCompleted(UpdateAccessoryProcess.this, accessory, processDetails);
				// Dropping the listener makes the completion the last event it receives.
				listener = null;
			}
		});
	}
}
