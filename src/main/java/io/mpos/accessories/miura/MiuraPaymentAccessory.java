/*
 * Drives a Miura card terminal through a communication module and turns its replies into parsed
 * responses for waiting chain handlers. Incoming bytes go from handleQueuedData through
 * frameReader and chainedMessageReader into a MiuraResponse, which dispatchResponse hands to
 * handlers in the chainHandlers deque, newest first. connect and disconnect store one-shot
 * listeners. These are finished by the module's callbacks or by connectionStateChanged, whichever
 * comes first. After the link reports CONNECTED, a fixed chain of module calls sets the device up
 * and attaches status, card, key and PIN listeners. The PIN listener sets pinInProgress and
 * pinCompleted, extractNfcCustomerVerificationDetailedFromIccData reads them, and
 * resetGlobalStateBeforeTransaction clears them.
 */
package io.mpos.accessories.miura;

import bolts.Task;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.AccessoryState;
import io.mpos.accessories.AccessoryBatteryState;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.components.card.CardComponent;
import io.mpos.accessories.components.input.TippingAccessoryComponent;
import io.mpos.accessories.components.interaction.InteractionComponent;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.events.AccessoryCardEvent;
import io.mpos.accessories.events.AccessoryKeyEvent;
import io.mpos.accessories.miura.chain.AbstractChainHandler;
import io.mpos.accessories.miura.interaction.MiuraInteractionComponent;
import io.mpos.accessories.miura.interaction.ReadCardComponent;
import io.mpos.accessories.miura.interaction.TippingComponent;
import io.mpos.accessories.miura.messages.response.MiuraResponse;
import io.mpos.accessories.miura.modules.MiuraCardProcessingModule;
import io.mpos.accessories.miura.modules.MiuraDisplayModule;
import io.mpos.accessories.miura.modules.MiuraInteractionModule;
import io.mpos.accessories.miura.modules.MiuraSecurityModule;
import io.mpos.accessories.miura.modules.MiuraStatusModule;
import io.mpos.accessories.miura.modules.MiuraSystemModule;
import io.mpos.accessories.miura.tlv.CardholderVerificationMethod;
import io.mpos.accessories.miura.tlv.CardholderVerificationStatusTlv;
import io.mpos.accessories.miura.tlv.MacDataTlv;
import io.mpos.accessories.miura.tlv.MaskedPanTlv;
import io.mpos.accessories.miura.tlv.MaskedTrack2EquivalentTlv;
import io.mpos.accessories.miura.tlv.MaskedTrack2NfcTlv;
import io.mpos.accessories.miura.tlv.SredKsnTlv;
import io.mpos.accessories.miura.tlv.SredDataTlv;
import io.mpos.accessories.miura.tlv.OnlinePinBlockSecondaryTlv;
import io.mpos.accessories.miura.tlv.OnlinePinBlockTlv;
import io.mpos.accessories.payment.PaymentAccessoryFeatures;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.accessories.EncryptionDetails;
import io.mpos.shared.accessories.EncryptionKeyInjectionStrategy;
import io.mpos.shared.accessories.PaymentAccessoryRequirement;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.events.AccessoryPinEvent;
import io.mpos.shared.accessories.modules.listener.AccessoryBatteryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryCardStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryKeyUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryPinUpdateListener;
import io.mpos.shared.accessories.modules.listener.AccessoryStatusUpdateListener;
import io.mpos.shared.accessories.modules.listener.DisplayIdleScreenListener;
import io.mpos.shared.accessories.modules.listener.EncryptionGetStatusListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;
import io.mpos.shared.accessories.modules.listener.SystemInitializeListener;
import io.mpos.shared.accessories.mpivipa.MpiVipaChainedMessageReader;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.accessorycomponent.AccessoryBatteryStateChangedBusEvent;
import io.mpos.shared.events.accessorycomponent.AccessoryCardStateChangedBusEvent;
import io.mpos.shared.events.accessorycomponent.AccessoryKeyPressedBusEvent;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.events.providercomponent.AccessoryStateChangedBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.workflows.DefaultTransactionWorkflow;
import io.mpos.shared.workflows.PaymentNFCChargeWorkflow;
import io.mpos.shared.workflows.PaymentWorkflowState;
import io.mpos.shared.workflows.WorkflowInteraction;
import io.mpos.shared.workflows.accessory.ConfigurationItem;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.GenericEmvExtractor;
import io.mpos.specs.helper.IsoBlockFrameReader;
import io.mpos.specs.iso7816.IsoBlockFrame;
import io.mpos.transactions.TransactionState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class MiuraPaymentAccessory extends AbstractPaymentAccessory {

	/**
	 * Suffixes that mark a whitelist requirement as a configuration file for
	 * configurationUpdateRequired; they are matched without a dot, so a lowercased name such as
	 * "emv.cfg" qualifies.
	 */
	private static final List<String> configSuffixes = Arrays.asList("cfg", "txt");

	/**
	 * Software version threshold checked after connect: below it, no NFC feature or NFC
	 * requirement is added.
	 */
	public final static String MPI_VERSION_EXTENDED_DEVICE_INFO = "1-30";
	/**
	 * Collects raw bytes across calls to handleQueuedData until whole ISO block frames are
	 * available.
	 */
	private IsoBlockFrameReader frameReader;
	/**
	 * Joins chained frames into one message; only a non-null result is parsed and dispatched.
	 */
	private MpiVipaChainedMessageReader chainedMessageReader;

	/**
	 * Active handlers, appended at the tail, so the newest handler is at the tail and is asked
	 * first by dispatchResponse. Each access is guarded by the deque's own monitor.
	 */
	private final Deque<AbstractChainHandler> chainHandlers;

	/**
	 * Non-null only while a connect is pending; completeConnect clears it so the outcome is
	 * reported at most once.
	 */
	private SuccessFailureListener connectListener;
	/**
	 * Non-null only while a disconnect is pending. Its presence also tells connectionStateChanged
	 * that a DISCONNECTED state was requested rather than a link loss.
	 */
	private SuccessFailureListener disconnectListener;

	/**
	 * True from the first digit event of a PIN entry until OK or a state reset, so later digit
	 * events report UPDATED instead of STARTED.
	 */
	boolean pinInProgress = false;
	/**
	 * Set when the terminal reports a correct PIN. It is used as a fallback for the NFC
	 * verification method when the ICC data carries no verification result.
	 */
	boolean pinCompleted = false;

	private InteractionComponent interactionComponent;
	private TippingAccessoryComponent tippingComponent;
	private CardComponent cardComponent;

	/**
	 * NFC is not in the initial feature set; connectionStateChanged may add it once the device
	 * type and software version are known. The details object starts with null values and is
	 * replaced during connect.
	 */
	public MiuraPaymentAccessory(CommunicationModule communicationModule) {
		super(communicationModule);

		this.mAccessoryType = AccessoryType.MIURA_SHUTTLE;
		this.mAccessoryFamily = AccessoryFamily.MIURA_MPI;
		this.mAccessoryDetails = new DefaultAccessoryDetails(null, null, null, null);
		this.mPaymentAccessoryFeatures = EnumSet.of(PaymentAccessoryFeatures.MAGNETIC_STRIPE,
				PaymentAccessoryFeatures.ICC, PaymentAccessoryFeatures.EMV_KERNEL,
				PaymentAccessoryFeatures.SRED_ENCRYPTION, PaymentAccessoryFeatures.KEYPAD, PaymentAccessoryFeatures.DISPLAY,
				PaymentAccessoryFeatures.ONLINE_TRANSACTIONS, PaymentAccessoryFeatures.OFFLINE_PIN, PaymentAccessoryFeatures.REFUND);
		this.mEncryptionKeyInjectionStrategy = EncryptionKeyInjectionStrategy.KEY_GENERATION;

		frameReader = new IsoBlockFrameReader();
		chainedMessageReader = new MpiVipaChainedMessageReader();

		chainHandlers = new ArrayDeque<>();
		clearChainHandlers();

		this.mSystemModule = new MiuraSystemModule(this);
		this.mCardProcessingModule = new MiuraCardProcessingModule(this);
		this.mInteractionModule = new MiuraInteractionModule(this);
		this.mStatusModule = new MiuraStatusModule(this);
		this.mDisplayModule = new MiuraDisplayModule(this);
		this.mSecurityModule = new MiuraSecurityModule(this);

		interactionComponent = new MiuraInteractionComponent(this);
		tippingComponent = new TippingComponent(this, interactionComponent);
		cardComponent = new ReadCardComponent(this);
	}

	/**
	 * Aborts every handler unconditionally and empties the deque, unlike resetModules, which keeps
	 * handlers that refuse to abort.
	 */
	private void clearChainHandlers() {
		synchronized (chainHandlers) {
			for (AbstractChainHandler chainHandler : chainHandlers) {
				chainHandler.abort();
			}
			chainHandlers.clear();
		}
	}

	/**
	 * Walks the handlers newest-first. A solicited response goes only to the first handler that
	 * can handle it. An unsolicited one goes to every handler that accepts it, so a status event
	 * can reach several handlers. A response no handler accepts is dropped.
	 */
	private void dispatchResponse(MiuraResponse response) {
		synchronized (chainHandlers) {
			for (Iterator<AbstractChainHandler> iterator = chainHandlers.descendingIterator(); iterator.hasNext(); ) {
				AbstractChainHandler chainHandler = iterator.next();
				if (chainHandler.canHandle(response)) {
					Log.i("MiuraPaymentAccessory", "dispatching response to handler " + chainHandler);
					chainHandler.handleMessage(response);

					if (!response.isUnsolicited()) {
						break;
					}
				}
			}
		}
	}

	/**
	 * One-shot completion: the listener is taken and the field cleared before the callback runs. A
	 * second call from a failure path or from a DISCONNECTED state therefore returns at the null
	 * check.
	 */
	private void completeConnect(final MposError e) {
		if (connectListener == null) {
			// connect has already been completed
			return;
		}

		final SuccessFailureListener listener = connectListener;
		connectListener = null;

		if (e == null) {
			listener.onSuccess(null);
		} else {
			listener.onFailure(e);
		}
	}

	/**
	 * Same one-shot pattern as completeConnect. Both the module's disconnect callback and the
	 * DISCONNECTED state call it, and only the first call reaches the listener.
	 */
	final void completeDisconnect(final Object o, final MposError e) {
		if (disconnectListener == null) {
			// disconnect has already been completed
			return;
		}

		final SuccessFailureListener listener = disconnectListener;
		disconnectListener = null;

		if (e == null) {
			listener.onSuccess(o);
		} else {
			listener.onFailure(e);
		}
	}

	/**
	 * Returns true as soon as any suffix matches; callers pass the name already lowercased.
	 */
	private static boolean endsWithConfigSuffix(String string) {
		for (String suffix : configSuffixes) {
			if (string.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds card data from a TLV list. Generic EMV extraction runs first, then the Miura-specific
	 * tags below overwrite or fill fields. For the account number, the NFC track 2 tag wins over
	 * the masked PAN tag, and the track 2 equivalent tag is used only if neither was present.
	 */
	public static IccInformation extractIccInformationFromIccData(ArrayList iccData) {
		IccInformation iccInformation = new IccInformation();

		GenericEmvExtractor.extractGenericDataToIccInformation(iccInformation, iccData);

		PrimitiveTlv maskedPan = TLVHelper.findFirstPrimitiveItemInArray(MaskedPanTlv.tag, iccData);
		if (maskedPan != null) {
			iccInformation.setMaskedAccountNumber(CardHelper.maskAccountNumber(MaskedPanTlv.fromTlv(maskedPan).getValueAsString()));
		}

		PrimitiveTlv miuraExpiryDate = TLVHelper.findFirstPrimitiveItemInArray(SredDataTlv.tag, iccData);
		if (miuraExpiryDate != null) {
			iccInformation.setSredData(SredDataTlv.fromTlv(miuraExpiryDate).getValueAsString());
		}

		// The value of the SredKsnTlv tag is stored as both the SRED KSN and the MAC KSN.
		PrimitiveTlv miuraCardholderNameTlv = TLVHelper.findFirstPrimitiveItemInArray(SredKsnTlv.tag, iccData);
		if (miuraCardholderNameTlv != null) {
			final String cardholderName = SredKsnTlv.fromTlv(miuraCardholderNameTlv).getValueAsString();
			iccInformation.setSredKSN(cardholderName);
			iccInformation.setMacKSN(cardholderName);
		}

		// Both PIN block tags are stored as hex strings of their raw bytes, the primary one as PIN
		// data and the secondary one as the PIN KSN.
		PrimitiveTlv onlinePinBlock = TLVHelper.findFirstPrimitiveItemInArray(OnlinePinBlockTlv.tag, iccData);
		if (onlinePinBlock != null) {
			iccInformation.setPinData(ByteHelper.toHexShortString(onlinePinBlock.getValue()));
		}

		PrimitiveTlv onlinePinBlockSecondary = TLVHelper.findFirstPrimitiveItemInArray(OnlinePinBlockSecondaryTlv.tag, iccData);
		if (onlinePinBlockSecondary != null) {
			iccInformation.setPinKSN(ByteHelper.toHexShortString(onlinePinBlockSecondary.getValue()));
		}

		PrimitiveTlv macDataTlv = TLVHelper.findFirstPrimitiveItemInArray(MacDataTlv.tag, iccData);
		if (macDataTlv != null) {
			iccInformation.setMacData(ByteHelper.toHexShortString(macDataTlv.getValue()));
		}

		// When present, the NFC track 2 tag unconditionally replaces the masked account number,
		// masked track 2 and expiry date derived from it.
		PrimitiveTlv maskedTrack2NfcTlv = TLVHelper.findFirstPrimitiveItemInArray(MaskedTrack2NfcTlv.tag, iccData);
		if (maskedTrack2NfcTlv != null) {
			final String track2 = MaskedTrack2NfcTlv.fromTlv(maskedTrack2NfcTlv).getValueAsString();

			iccInformation.setMaskedAccountNumber(CardHelper.maskAccountNumber(CardHelper.parseAccountNumberFromTrack2(track2)));
			iccInformation.setMaskedTrack2(CardHelper.maskTrack2Data(track2));
			iccInformation.setExpirationDate(CardHelper.parseExpiryDateFromTrack2(track2));
		}

		// The track 2 equivalent tag only fills fields that are still null. For example, a contact
		// card without the NFC tag gets its expiry date here, while a tap that already set it
		// keeps the NFC value.
		PrimitiveTlv maskedTrack2EquivalentTlv = TLVHelper.findFirstPrimitiveItemInArray(MaskedTrack2EquivalentTlv.tag, iccData);
		if (maskedTrack2EquivalentTlv != null) {
			final String track2 = MaskedTrack2EquivalentTlv.fromTlv(maskedTrack2EquivalentTlv).getValueAsString();
			final String maskedAccountNumber = CardHelper.maskAccountNumber(CardHelper.parseAccountNumberFromTrack2(track2));
			if (iccInformation.getMaskedAccountNumber() == null) {
				iccInformation.setMaskedAccountNumber(maskedAccountNumber);
			}

			if (iccInformation.getMaskedTrack2() == null) {
				iccInformation.setMaskedTrack2(CardHelper.maskTrack2Data(track2));
			}

			final String expiryDate = CardHelper.parseExpiryDateFromTrack2(track2);
			if (iccInformation.getExpirationDate() == null) {
				iccInformation.setExpirationDate(expiryDate);
			}
		}

		return iccInformation;
	}

	/**
	 * The handler is added before start is called, so it is already in the deque when
	 * dispatchResponse runs for anything start leads to. start runs outside the lock.
	 */
	public void addAndSetupChainHandler(AbstractChainHandler chainHandler) {
		synchronized (chainHandlers) {
			chainHandlers.add(chainHandler);
		}

		chainHandler.start();
	}

	/**
	 * Returns true if any configuration-file requirement is missing from mCurrentConfiguration or
	 * has a different version, ignoring case. Requirements for other kinds of files are skipped,
	 * and a null requirement list means no update.
	 */
	@Override
	public boolean configurationUpdateRequired(WhitelistAccessory wl) {
		if (wl.getRequiredConfiguration() == null) {
			return false;
		}

		for (WhitelistAccessoryRequirement requirement : wl.getRequiredConfiguration()) {

			// only configuration files are compared
			if (!endsWithConfigSuffix(requirement.getName().toLowerCase())) {
				continue;
			}

			ConfigurationItem item = null;
			// Names are matched exactly here, not lowercased. The loop does not stop at a match,
			// so with duplicate names the last item wins.
			for (ConfigurationItem configurationItem : mCurrentConfiguration) {
				if (requirement.getName().equals(configurationItem.getName())) {
					item = configurationItem;
				}
			}

			if (item == null) {
				return true;
			}

			String currentVersion = item.getVersion();
			if (!currentVersion.equalsIgnoreCase(requirement.getVersion())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Stores the listener and starts the module's connect on a Bolts background task. The module's
	 * success callback is ignored on purpose: success is reported only after the CONNECTED state
	 * has run the full setup chain. A failure callback or a thrown exception ends the connect at
	 * once.
	 */
	@Override
	public void connect(SuccessFailureListener connectListener) {
		Log.i("MiuraPaymentAccessory", "connecting to communication module");
		this.connectListener = connectListener;

		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() {
				try {
					mCommunicationModule.connect(MiuraPaymentAccessory.this, new SuccessFailureListener() {
						@Override
						public void onSuccess(Object data) {
							// do nothing here, we wait for the connection state updates
						}

						@Override
						public void onFailure(MposError mposError) {
							completeConnect(mposError);
						}
					});
				} catch (Exception e) {
					MposError error = new DefaultMposError(e);
					completeConnect(error);
				}

				return null;
			}
		});
	}

	/**
	 * CONNECTED runs the setup steps strictly one after another through nested callbacks. The
	 * order is initialize, read information, read encryption status, attach accessory, battery,
	 * card, key and PIN updates, and show the idle screen. Any failure fails the connect, and the
	 * base class hears CONNECTED only after every step succeeded.
	 */
	@Override
	public void connectionStateChanged(final AccessoryConnectionState state) {
		switch (state) {
			case CONNECTED:
				// communication link is restored, now we need to set up the accessory
				final SuccessFailureListener finalListener = new SuccessFailureListener() {
					@Override
					public void onFailure(MposError error) {
						completeConnect(error);
					}

					@Override
					public void onSuccess(Object paramObject) {
						mCommunicationModule.accessorySetupCompleted();

						completeConnect(null);
						MiuraPaymentAccessory.super.connectionStateChanged(state);
					}
				};

				Log.i("MiuraPaymentAccessory", "setting up device after reconnect");
				mSystemModule.initialize(new SystemInitializeListener() {
					@Override
					public void failure(Accessory accessory, MposError error) {
						finalListener.onFailure(error);
					}

					@Override
					public void success(Accessory accessory) {
						mSystemModule.getInformation(new SystemGetInformationListener() {
							@Override
							public void failure(Accessory accessory, MposError error) {
								finalListener.onFailure(error);
							}

							@Override
							public void success(Accessory accessory, AccessoryDetails accessoryDetails,
												AccessoryType accessoryType) {
								// The details are replaced by the ones read from the device. The
								// type is copied into them, so an UNKNOWN report keeps the type
								// already set.
								mAccessoryDetails = accessoryDetails;

								// only take over a known accessory type
								if (!AccessoryType.UNKNOWN.equals(accessoryType)) {
									mAccessoryType = accessoryType;
								}

								((DefaultAccessoryDetails)mAccessoryDetails).setAccessoryType(mAccessoryType);

								// The version parts are compared as numbers, so "1-100" counts as
								// newer than "1-30". Below the threshold, no NFC feature or
								// requirement is added.
								if (MiuraSystemModule.compareVersions(MPI_VERSION_EXTENDED_DEVICE_INFO, mAccessoryDetails.getSoftwareVersion()) > 0) {
									// device is not NFC enabled, do NOT set NFC feature
								} else {
									// Both of these models get the NFC feature; only the M010 also
									// needs manual NFC activation and the contactless-only
									// workaround.
									if (mAccessoryType == AccessoryType.MIURA_M007 || mAccessoryType == AccessoryType.MIURA_M010) {
										mPaymentAccessoryFeatures.add(PaymentAccessoryFeatures.NFC);
									}

									if (mAccessoryType == AccessoryType.MIURA_M010) {
										// MPI version required for NFC support has been reached
										mPaymentAccessoryRequirements.add(PaymentAccessoryRequirement.MANUAL_NFC_ACTIVATION);
										mPaymentAccessoryRequirements.add(PaymentAccessoryRequirement.CONTACTLESS_ONLY_WORKAROUND);
									}
								}

								mSecurityModule.getEncryptionStatus(new EncryptionGetStatusListener() {
									@Override
									public void failure(Accessory accessory, MposError error) {
										finalListener.onFailure(error);
									}

									@Override
									public void success(Accessory accessory, EncryptionDetails encryptionDetails) {
										mEncryptionDetails = encryptionDetails;

										mStatusModule.attachToAccessoryStatusUpdates(new AccessoryStatusUpdateListener() {
											@Override
											public void failure(Accessory accessory, MposError error) {
												finalListener.onFailure(error);
											}

											@Override
											public void success(Accessory accessory) {

												mStatusModule.attachToBatteryStatusUpdates(new AccessoryBatteryStatusUpdateListener() {
													@Override
													public void failure(Accessory accessory, MposError error) {
														finalListener.onFailure(error);
													}

													@Override
													public void success(Accessory accessory, AccessoryBatteryState batteryState,
																		int batteryLevel) {
														mAccessoryBatteryState = batteryState;
														mBatteryLevel = batteryLevel;

														mStatusModule.attachToCardStatusUpdates(new AccessoryCardStatusUpdateListener() {
															@Override
															public void failure(Accessory accessory, MposError error) {
																finalListener.onFailure(error);
															}

															@Override
															public void success(Accessory accessory, AccessoryCardEvent cardEvent) {
																// The card state reported on attach seeds
																// mCardPresent; any event other than INSERTED counts
																// as no card.
																mCardPresent = cardEvent == AccessoryCardEvent.INSERTED;

																mStatusModule.attachToKeyPressedUpdates(new AccessoryKeyUpdateListener() {
																	@Override
																	public void failure(Accessory accessory, MposError error) {
																		finalListener.onFailure(error);
																	}

																	@Override
																	public void success(Accessory accessory) {
																		mStatusModule.attachToPinUpdates(new AccessoryPinUpdateListener() {
																			@Override
																			public void failure(Accessory accessory, MposError error) {
																				finalListener.onFailure(error);
																			}

																			@Override
																			public void success(Accessory accessory) {
																				mDisplayModule.displayIdleScreen(new DisplayIdleScreenListener() {
																					@Override
																					public void failure(Accessory paramAccessory, MposError paramMposError) {
																						finalListener.onFailure(paramMposError);
																					}

																					@Override
																					public void success(
																							Accessory paramAccessory) {
																						finalListener.onSuccess(null);
																					}
																				});
																			}

																			@Override
																			public void update(Accessory accessory, AccessoryPinEvent event, int retryCount) {
																				// Entry completed and entry error events are left
																				// alone here. Every other PIN event may move an NFC
																				// charge workflow to awaiting PIN and is then posted
																				// as a PIN display update.
																				if (AccessoryPinEvent.ENTRY_COMPLETED
																						.equals(event)) {
																				} else if (AccessoryPinEvent.ENTRY_ERROR.equals(event)) {
																				} else {

																					WorkflowInteraction workflowInteraction = getWorkflowInteraction();
																					// Only an NFC charge workflow nested inside a
																					// default transaction workflow has its internal
																					// state moved to IN_PAYMENT and AWAITING_PIN; other
																					// workflows are not touched.
																					if (workflowInteraction != null && workflowInteraction instanceof DefaultTransactionWorkflow) {
																						WorkflowInteraction defaultTransactionWorkflowInteraction = ((DefaultTransactionWorkflow) workflowInteraction).getWorkflowInteraction();
																						if (defaultTransactionWorkflowInteraction != null && defaultTransactionWorkflowInteraction instanceof PaymentNFCChargeWorkflow) {
																							((PaymentNFCChargeWorkflow) defaultTransactionWorkflowInteraction).updateInternalWorkflowState(
																									PaymentWorkflowState.IN_PAYMENT,
																									TransactionState.AWAITING_PIN);
																						}
																					}
																					PinInformationStatus pinInformationStatus = null;

																					switch (event) {
																						// The first digit or unknown event of an entry
																						// reports STARTED and marks the entry in progress;
																						// later ones report UPDATED until OK ends the entry.
																						case DIGITS_CHANGED:
																						case UNKNOWN:
																							if (!pinInProgress) {
																								pinInProgress = true;
																								pinCompleted = false;
																								pinInformationStatus = PinInformationStatus.STARTED;
																							} else {
																								pinInformationStatus = PinInformationStatus.UPDATED;
																							}
																							break;
																						case INCORRECT:
																							pinInformationStatus = PinInformationStatus.INCORRECT;
																							break;
																						// OK is the only event that sets pinCompleted, which
																						// the NFC verification fallback reads later.
																						case OK:
																							pinInformationStatus = PinInformationStatus.COMPLETED;
																							pinInProgress = false;
																							pinCompleted = true;
																							break;
																						case LAST_TRY:
																							pinInformationStatus = PinInformationStatus.LAST_TRY;
																							break;
																						case ENTRY_COMPLETED:
																						case ENTRY_ERROR:
																							pinInProgress = false;
																							pinInformationStatus = PinInformationStatus.UPDATED;
																							break;
																					}

																					// The status and the terminal's retry count go out
																					// on the bus as a PIN display update, with no
																					// accessory set on the bus event itself.
																					PinInformation pinInformation =
																							new DefaultPinInformation(pinInformationStatus, retryCount);
																					DefaultPINDisplayUpdateSupport displayUpdateSupport = new DefaultPINDisplayUpdateSupport(accessory, pinInformation);

																					BusProvider.getInstance()
																							.post(new AccessoryDisplayedTextUpdateBusEvent(null, DisplayUpdateType.PIN, displayUpdateSupport));
																				}
																			}
																		});
																	}

																	@Override
																	public void update(Accessory accessory, AccessoryKeyEvent keyEvent) {
																		BusProvider
																				.getInstance()
																				.post(new AccessoryKeyPressedBusEvent(accessory, keyEvent));
																	}
																});
															}

															@Override
															public void update(Accessory accessory, AccessoryCardEvent cardEvent) {
																// Only INSERTED and REMOVED change mCardPresent, but
																// every card event is posted to the bus.
																switch (cardEvent) {
																	case INSERTED:
																		mCardPresent = true;
																		break;
																	case REMOVED:
																		mCardPresent = false;
																		break;
																}
																BusProvider.getInstance()
																		.post(new AccessoryCardStateChangedBusEvent(accessory, cardEvent));
															}
														});
													}

													@Override
													public void update(Accessory accessory, AccessoryBatteryState batteryState,
																	   int batteryLevel) {
														// Later battery updates keep the cached state and
														// level current, as the attach result did, before
														// posting them.
														mAccessoryBatteryState = batteryState;
														mBatteryLevel = batteryLevel;
														BusProvider.getInstance().post(
																new AccessoryBatteryStateChangedBusEvent(accessory, batteryState,
																		batteryLevel));
													}
												});
											}

											@Override
											public void update(Accessory accessory, AccessoryState accessoryState) {
												BusProvider.getInstance().post(
														new AccessoryStateChangedBusEvent(accessory, accessoryState));

											}
										});
									}
								});

							}
						});

					}
				});
				break;
			// With a pending disconnect, this completes it and returns without clearing handlers
			// or notifying the base class. Otherwise the link was lost: a pending connect fails,
			// handlers are aborted and the base class is told.
			case DISCONNECTED:
				if (disconnectListener != null) {
					// a requested disconnect has completed
					completeDisconnect(null, null);
				} else {
					// return an error
					completeConnect(new DefaultMposError(ErrorType.ACCESSORY_ERROR,
							"The accessory was disconnected while trying to connect to it"));
					clearChainHandlers();
					super.connectionStateChanged(state);
				}
				break;
			// In these states no response can be expected, so all handlers are aborted before the
			// base class is notified.
			case CONNECTED_BUT_UNAVAILABLE:
			case CONFIGURING_COMMUNICATION_LINK:
			case UNKNOWN:
				clearChainHandlers();
				super.connectionStateChanged(state);
				break;
		}
	}

	/**
	 * The idle-screen timer is cancelled first. The listener is then stored and finished by
	 * whichever comes first, the module callback or the DISCONNECTED state.
	 */
	@Override
	public void disconnect(final SuccessFailureListener listener) {
		this.mDisplayModule.cancelDisplayIdleScreenAfterTimeout();
		this.disconnectListener = listener;
		mCommunicationModule.disconnect(new SuccessFailureListener() {
			@Override
			public void onSuccess(Object o) {
				completeDisconnect(o, null);
			}

			@Override
			public void onFailure(MposError mposError) {
				completeDisconnect(null, mposError);
			}
		});
	}

	/**
	 * Maps the card's verification result tag to a verification method. Without the tag, a correct
	 * PIN in this transaction gives offline enciphered PIN plus signature, and otherwise the
	 * result is signature.
	 */
	public PaymentDetailsCustomerVerificationDetailed extractNfcCustomerVerificationDetailedFromIccData(ArrayList iccData) {
		PrimitiveTlv cvrHolder = TLVHelper.findFirstPrimitiveItemInArray(CardholderVerificationStatusTlv.tag, iccData);

		if (cvrHolder == null) {
			if(pinCompleted) {
				return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
			}

			return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
		}

		CardholderVerificationStatusTlv cardholderVerificationTlv = CardholderVerificationStatusTlv.fromTlv(cvrHolder);

		if (cardholderVerificationTlv == null) {
			if(pinCompleted) {
				return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
			}

			return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
		} else {
			byte[] value = cardholderVerificationTlv.getValue();
			CardholderVerificationMethod cvmType = CardholderVerificationMethod.UNKNOWN;

			// Only a one-byte value is decoded. Any other length, or a null value, leaves UNKNOWN,
			// which maps to SIGNATURE below.
			if (value != null && value.length == 1) {
				cvmType = CardholderVerificationMethod.fromCode(value[0]);
			}

			// A method not listed in the switch leaves the result UNKNOWN rather than SIGNATURE.
			PaymentDetailsCustomerVerificationDetailed verificationDetailed = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;

			switch (cvmType) {
				case ONLINE_PIN_ENCIPHERED:
					verificationDetailed = PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
					break;
				case OFFLINE_PIN_PLAINTEXT:
					verificationDetailed = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
					break;
				case OFFLINE_PIN_ENCIPHERED:
					verificationDetailed = PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED;
					break;
				case CUSTOMER_DEVICE_CVM:
					verificationDetailed = PaymentDetailsCustomerVerificationDetailed.CUSTOMER_DEVICE;
					break;
				case NO_CVM_2:
					verificationDetailed = PaymentDetailsCustomerVerificationDetailed.NONE;
					break;
				case UNKNOWN:
					verificationDetailed = PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
					break;
				case NO_CVM:
					verificationDetailed = PaymentDetailsCustomerVerificationDetailed.NONE;
					break;
			}

			return verificationDetailed;
		}
	}


	/**
	 * Only requirements whose lowercased name contains "os-v" are checked. A different OS version,
	 * ignoring case, means an update is needed, and a null list means none is.
	 */
	@Override
	public boolean firmwareUpdateRequired(WhitelistAccessory wl) {
		if (wl.getRequiredFirmware() == null) {
			return false;
		}

		for (WhitelistAccessoryRequirement requirement : wl.getRequiredFirmware()) {
			if (requirement.getName().toLowerCase().contains("os-v")) {
				if (!mAccessoryDetails.getOsVersion().equalsIgnoreCase(requirement.getVersion())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A printer is never offered; a type not listed here also yields null.
	 */
	@Override
	public AccessoryComponent getAccessoryComponent(AccessoryComponentType componentType) {
		switch(componentType) {
			case PRINTER:
				return null;
			case TIPPING:
				return this.tippingComponent;
			case INTERACTION:
				return this.interactionComponent;
			case CARD:
				return cardComponent;
		}

		return null;
	}

	/**
	 * Parses whatever bytes are queued. A frame reader error is logged and any complete frames
	 * already buffered are still handled. Each frame goes to the chained message reader, and only
	 * a finished message is parsed, serialized and dispatched.
	 */
	@Override
	public void handleQueuedData() {
		byte[] data = getCurrentQueuedData();
		try {
			frameReader.process(data);
		} catch (Exception e) {
			Log.e("MiuraPaymentAccessory", "FrameReader can't process data", e);
		}

		while (frameReader.hasCompleteFrame()) {
			IsoBlockFrame frame = frameReader.getNextFrame();
			IsoBlockFrame chainedMessage = null;
			try {
				// A failure on one frame is logged and leaves chainedMessage null, so that frame
				// dispatches nothing and the loop continues.
				chainedMessage = chainedMessageReader.process(frame);
			} catch (Exception e) {
				Log.e("MiuraPaymentAccessory", "FrameReader can't process frame", e);
			}
			if (chainedMessage != null) {
				MiuraResponse response = MiuraResponse.parseFrameIgnoringParseErrors(chainedMessage);
				response.serialize();
				dispatchResponse(response);
			}
		}
	}

	/**
	 * Removes the handler without aborting it; aborting is left to the caller.
	 */
	public void removeChainHandler(AbstractChainHandler chainHandler) {
		synchronized (chainHandlers) {
			chainHandlers.remove(chainHandler);
		}
	}

	/**
	 * Clears the PIN flags so a PIN from an earlier transaction cannot change the NFC verification
	 * fallback. It also clears the card flag and the idle-screen-after-removal flag.
	 */
	@Override
	public void resetGlobalStateBeforeTransaction() {
		pinInProgress = false;
		pinCompleted = false;

		mCardPresent = false;

		mShowIdleScreenTimerAfterCardRemoval = false;
	}

	/**
	 * Asks each handler to abort and removes only those that agree; the others stay registered and
	 * keep receiving responses.
	 */
	@Override
	public void resetModules() {
		synchronized (chainHandlers) {
			List<AbstractChainHandler> toRemove = new LinkedList<AbstractChainHandler>();
			for (AbstractChainHandler chainHandler : chainHandlers) {
				if (chainHandler.requestAbort()) {
					toRemove.add(chainHandler);
				}
			}
			chainHandlers.removeAll(toRemove);
		}
	}

	public void setAccessoryDetails(DefaultAccessoryDetails defaultAccessoryDetails) {
		this.mAccessoryDetails = defaultAccessoryDetails;
	}

	/**
	 * Two kinds of requirements are checked, and a null list means no update. For names with
	 * "mpi-v" but not "conf", the software version must match ignoring case. For names with
	 * "kernel", a configuration item with the same lowercased name must have a hash that begins
	 * the requirement's version; otherwise an update is needed.
	 */
	@Override
	public boolean softwareUpdateRequired(WhitelistAccessory wl) {
		if (wl.getRequiredSoftware() == null) {
			return false;
		}

		for (WhitelistAccessoryRequirement requirement : wl.getRequiredSoftware()) {
			String requirementName = requirement.getName().toLowerCase();
			if (requirementName.contains("mpi-v") && !requirementName.contains("conf")) {
				if (!mAccessoryDetails.getSoftwareVersion().equalsIgnoreCase(requirement.getVersion())) {
					return true;
				}
			} else if (requirementName.contains("kernel")) {
				for (ConfigurationItem item : mCurrentConfiguration) {
					if (requirementName.equals(item.getName())) {
						if (!requirement.getVersion().startsWith(item.getHash())) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Compares the version strings as text, character by character, ignoring case, not as numbers.
	 * For example, "1-27" gives true and "1-26" gives false.
	 */
	public boolean supportsUTF8() {
		boolean utf8Supported = "1-26".compareToIgnoreCase(mAccessoryDetails.getSoftwareVersion()) < 0;
		return utf8Supported;
	}
}
