/*
 * Simulates a payment accessory's card-processing module: each request from the shared module
 * interface is answered with canned card data and listener callbacks, and the outcome is chosen by
 * the singleton MockConfiguration (card source, scheme, behavior, option sets and delays). A
 * transaction begins with startTransaction or startNFCTransaction, which store the listener in
 * startListener. startCardProcessing then attaches fixed payment details and may play a simulated
 * PIN entry through handlePinEntry. A background Bolts task then walks the identification, DCC and
 * online-authorization callbacks. The later continue calls report onlineAuthorization, approved or
 * declined through that stored listener, so they need an earlier start call to have set it.
 */
package io.mpos.mock.cardprocessing;

import bolts.Continuation;
import bolts.Task;

import io.mpos.mock.defaults.MockConfigurationProvider;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.paymentdetails.PinInformationStatus;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;
import io.mpos.shared.accessories.modules.listener.CardProcessingAbortTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingContinueTransactionListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingDetectCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRemoveCardListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingRequestPINListener;
import io.mpos.shared.accessories.modules.listener.CardProcessingStartTransactionListener;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.paymentdetails.DefaultApplicationInformation;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.DefaultDccDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.specs.helper.EnDecodeHelper;
import io.mpos.transactions.DccStatusDetails;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds no per-transaction state other than startListener. Timing comes from the configuration's
 * long and short delays, plus a fixed 30 ms gap between simulated PIN updates.
 */
public class MockCardProcessingModule extends AbstractCardProcessingModule {

    /**
     * Listener from the most recent startTransaction or startNFCTransaction call. Background tasks
     * and the continue methods read it only when they run, so a later start call that replaces it
     * also redirects callbacks that are still pending.
     */
    CardProcessingStartTransactionListener startListener;

    /**
     * The accessory goes to the superclass, and every callback in this class passes mAccessory
     * back to the listener.
     */
    public MockCardProcessingModule(PaymentAccessory accessory) {
        super(accessory);
    }

    /**
     * Builds new payment details carrying the given source and a scheme taken from the
     * configuration. MASTERCARD gets the first set of canned values, and any other configured
     * scheme falls into the VISA branch. The card sequence number and expiration date are the same
     * for both schemes. ICC fields are written through a PaymentDetailsIccWrapper built around the
     * same object that is returned.
     */
    private DefaultPaymentDetails createPaymentDetails(final PaymentDetailsSource paymentDetailsSource) {
        DefaultPaymentDetails paymentDetails = new DefaultPaymentDetails();
        paymentDetails.setSource(paymentDetailsSource);

        IccInformation iccInformation = new IccInformation();
        iccInformation.setCardSequenceNumber("2");
        iccInformation.setExpirationDate("200606");

        PaymentDetailsIccWrapper paymentDetailsIccWrapper = new PaymentDetailsIccWrapper(paymentDetails);
        paymentDetailsIccWrapper.setIccInformation(iccInformation);

        String mArqcData;
        // Only MASTERCARD selects this branch; every other scheme value, including null, takes the
        // else branch.
        if (MockConfigurationProvider.getInstance().getPaymentDetailsScheme() == PaymentDetailsScheme.MASTERCARD) {
            // Master card
            paymentDetails.setScheme(PaymentDetailsScheme.MASTERCARD);
            paymentDetailsIccWrapper.setApplicationName("Mocked MasterCard");
            paymentDetailsIccWrapper.setApplicationIdentifier(EnDecodeHelper.toHex("a0000000041010"));
            iccInformation.setMaskedAccountNumber("541333******0045");
            iccInformation.setSredData("0de70cc437d4a3b263af9b3b51203bf7dcf31a37279ee329");
            iccInformation.setSredKSN("ffff9900022222e00265");
            // A fixed hex string of flat TLV objects. It is parsed below, so every mocked
            // transaction of one scheme carries identical ARQC data.
            mArqcData = "9F2701809F360200199F2608C9963104653807E69F3901059F4104000000515F3401039F10120210A0000F240000420300000000000000FF9F37042B4B2523950500000480009A031405149F21031034319C01005F2A020978820258009F1A0202769F34034203009F3303E040C89F3501229F1E0831323334353637388408A0000000041010029F090200029B02E8009F0607A00000000410109F02060000000010009F03060000000000009F120A4D6173746572436172645F25030401015F280200569F4502DAC09F0E0500000000009F0F05F870A498009F0D05FC50A000009F4005F000F0A0019F160F2020202020202020202020202020205F20104D54495030382D32204D4344203930415F2D06656E646566729F080200025F3601025F300202018E1C0000000000000000410342031E031F00000000000000000000000000";
        } else {
            // Visa
            paymentDetails.setScheme(PaymentDetailsScheme.VISA);
            paymentDetailsIccWrapper.setApplicationName("Mocked VISA");
            paymentDetailsIccWrapper.setApplicationIdentifier(EnDecodeHelper.toHex("A0000000031010"));
            iccInformation.setMaskedAccountNumber("476173******0119");
            iccInformation.setSredData("8738ccd2aa71b0766d77a23f833bd9ede284304c68ff91f0");
            iccInformation.setSredKSN("ffff9900022222e0025f");
            mArqcData = "9F2701809F360200729F2608A396CC549D69B3DB9F3901059F41040000004F5F3401019F100706010A03A000009F3704B713B895950500000480009A031405149F21031015039C01005F2A02097882025C009F1A0202769F34030203009F3303E040C89F3501229F1E0831323334353637388407A00000000310109F0902008C9B02E8009F0607A00000000310109F02060000000010009F03060000000000009F120F4352454449544F20444520564953415F25030907015F280208409F4502DAC59F0E0500100000009F0F05F0400098009F0D05F0400088009F4005F000F0A0019F160F2020202020202020202020202020205F201A56495341204143515549524552205445535420434152442030319F0802008C5F3601025F300202018E1C00000000000000001E0302031F000000000000000000000000000000";
        }

        // The hex text becomes bytes, then a flat TLV list stored as ARQC data. A malformed string
        // would fail here, before any listener is called.
        paymentDetailsIccWrapper.setDataArqc(TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(mArqcData)));

        return paymentDetails;
    }

    /**
     * Takes the scheme as an argument rather than reading the configuration, so callers decide
     * which canned track data is used. MASTERCARD gets its own track and SRED values, and any
     * other scheme gets the second set.
     */
    private MagstripeInformation createMagstripeInformation(PaymentDetailsScheme scheme) {
        MagstripeInformation magstripeInformation;
        String ksn;
        if (scheme == PaymentDetailsScheme.MASTERCARD) {
            magstripeInformation = new MagstripeInformation(";510000*********0069=1412101085130111?<");
            magstripeInformation.setSredData("bb1380f00f839e062bfa1c47c0e9bb790ba11520bb29b0cd04acff8a6078dc1dbee66ddcefb2308caa8ff0812d864d9d");
            ksn = "ffff0203d1daa400000d";
        } else {
            magstripeInformation = new MagstripeInformation(";476173XXXXXX0671=15121011350607689?6");
            magstripeInformation.setSredData("9ad308d38b76c96276e5630d4031c4fe51bebe68621100aa7cb7e684aa0d559c5b4c3e3edbe66635");
            ksn = "ffff0203d1daa4000009";
        }

        // The KSN is chosen in both branches but set once here, so every returned object has SRED
        // data and a KSN.
        magstripeInformation.setSredKSN(ksn);
        return magstripeInformation;
    }

    /**
     * Routes one PIN display update. With a listener, the update is delivered to it directly. With
     * a null listener, as requestPIN passes, it is posted on the shared bus as a PIN-type display
     * event instead.
     */
    private void sendPinUpdate(PaymentAccessory accessory, final Transaction transaction, final PinInformation pinEntryInformation, final String[] pinEntryText, final CardProcessingStartTransactionListener listener) {
        if (listener != null) {
            // The cast holds because every caller in this class passes a DefaultTransaction, even
            // though the parameter type is Transaction.
            listener.pinUpdate(mAccessory, (DefaultTransaction) transaction, pinEntryInformation, pinEntryText);
        } else {
            // On the bus path only pinEntryInformation goes into the event, wrapped in a
            // DefaultPINDisplayUpdateSupport for this module's accessory; the first constructor
            // argument is null.
            AccessoryDisplayedTextUpdateBusEvent accessoryDisplayedTextUpdateBusEvent = new AccessoryDisplayedTextUpdateBusEvent(null, DisplayUpdateType.PIN, new DefaultPINDisplayUpdateSupport(this.mAccessory, pinEntryInformation));
            BusProvider.getInstance().post(accessoryDisplayedTextUpdateBusEvent);
        }

    }


    /**
     * Shared body of the ICC and contactless flows. If continueWithPIN is set and handlePinEntry
     * reports that it already ended the transaction, nothing else runs. Otherwise one background
     * task reports exactly one terminal path. Example: startTransaction with a single-app ICC
     * source passes true, while the NFC flow passes true only when ONLINE_PIN is among the
     * options.
     */
    private void startCardProcessing(final DefaultTransaction transaction, PaymentDetailsSource paymentDetailsSource, boolean continueWithPIN) {
        // Payment details must be in place before handlePinEntry, which casts getPaymentDetails()
        // to set the verification method, and before declineTransaction, which wraps them.
        transaction.setPaymentDetails(createPaymentDetails(paymentDetailsSource));
        final MockConfiguration configuration = MockConfigurationProvider.getInstance();

        if (continueWithPIN) {
            // Passes startListener, which the calling start method has just set; a true result
            // means cancel or decline has already been reported.
            if (handlePinEntry(transaction, startListener)) {
                return;
            }
        }

        // The configuration was fetched before the task was queued, and the task reads its
        // behavior and option sets when it runs, after the long delay.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // Without a start listener there is nobody to report to, so the task ends quietly
                // and the continuation sees a normal result.
                if (startListener == null) {
                    return null;
                }
                try {
                    // Simulates card processing time; an interruption is only printed and
                    // processing goes on.
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Behaviors are checked in the order DECLINE_OFFLINE, ABORT, ERROR, and each one
                // reports once and returns. Any other behavior, such as DECLINE_ONLINE, continues
                // to the success path and is only declined later, in
                // continueTransactionWithOnlineAuthorization.
                if (configuration.getPaymentAccessoryBehavior().equals(MockConfiguration.PaymentAccessoryBehavior.DECLINE_OFFLINE)) {
                    // The status is set to DECLINED before the callback, so the listener already
                    // sees the declined transaction.
                    declineTransaction(transaction, TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                    startListener.declined(mAccessory, transaction);
                    return null;

                } else if (configuration.getPaymentAccessoryBehavior().equals(MockConfiguration.PaymentAccessoryBehavior.ABORT)) {
                    startListener.cancel(mAccessory, transaction, CancelReason.USER_CANCELED);
                    return null;

                } else if (configuration.getPaymentAccessoryBehavior().equals(MockConfiguration.PaymentAccessoryBehavior.ERROR)) {
                    startListener.failure(mAccessory, transaction, new DefaultMposError(ErrorType.ACCESSORY_ERROR));
                    return null;
                }

                // This runs after handlePinEntry, so ASK_SIGNATURE overwrites a PIN verification
                // method set there. Example: ONLINE_PIN plus ASK_SIGNATURE ends with SIGNATURE.
                if (configuration.getPaymentAccessoryOptions().contains(MockConfiguration.PaymentAccessoryOptions.ASK_SIGNATURE)) {
                    ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.SIGNATURE);
                }

                // A true result moves on to DCC or online authorization. A false result reports
                // identified and stops, leaving the rest to later calls.
                if (startListener.continueAfterIdentification(mAccessory, transaction)) {
                    if (configuration.getGatewayOptions().contains(MockConfiguration.GatewayOptions.DCC_SUPPORTED)) {
                        // The cast assumes the transaction already holds DefaultDccDetails; null
                        // or another type would fault the task and be reported as a failure below.
                        DefaultDccDetails dccDetails = (DefaultDccDetails) transaction.getDccDetails();
                        dccDetails.setStatusDetails(DccStatusDetails.APPLIED);
                        dccDetails.setSupportedSchemes(EnumSet.of(PaymentDetailsScheme.VISA, PaymentDetailsScheme.MASTERCARD));
                        // A true result means the listener handles DCC itself and later calls
                        // continueTransactionWithDccSelection, which then reports
                        // onlineAuthorization. A false result skips straight to
                        // onlineAuthorization.
                        if (startListener.dccSelection(mAccessory, transaction)) {
                            return null;
                        } else {
                            startListener.onlineAuthorization(mAccessory, transaction);
                        }
                    } else {
                        startListener.onlineAuthorization(mAccessory, transaction);
                    }
                } else {
                    startListener.identified(mAccessory, transaction);
                }
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) {
                // Any exception thrown inside the task, including one from a listener callback or
                // a cast, faults it. The fault is reported as a failure carrying the task's error.
                if (task.isCancelled() || task.isFaulted()) {
                    startListener.failure(mAccessory, transaction, new DefaultMposError(task.getError()));
                }
                return null;
            }
        });
    }

    /**
     * Marks the transaction DECLINED, with the given code and empty message strings, and stores
     * fixed AAC data parsed from a hex TLV string. Payment details must already be set, because
     * they are wrapped here; every path in this class sets them in startCardProcessing first.
     */
    private void declineTransaction(DefaultTransaction transaction, TransactionStatusDetailsCodes detailsCode) {
        transaction.setStatus(TransactionStatus.DECLINED);
        transaction.setStatusDetails(new DefaultTransactionStatusDetails(detailsCode, "", ""));
        new PaymentDetailsIccWrapper(transaction.getPaymentDetails()).setDataAac(TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString("8a0101")));
    }

    /**
     * Sends delta + 1 UPDATED updates with counter values 0 through delta inclusive, pausing 30 ms
     * after each, and blocks the calling thread meanwhile. Example: delta 4 gives values 0, 1, 2,
     * 3 and 4 (five updates, about 150 ms).
     */
    private void sendPinUpdates(Transaction transaction, CardProcessingStartTransactionListener listener, int delta) {
        for (int i = 0; i <= delta; i++) {
            DefaultPinInformation pinEntryInformation = new DefaultPinInformation(PinInformationStatus.UPDATED, i);
            // The text is rebuilt for each update from the display module's line width and the
            // accessory locale, so the accessory must have a display module.
            String[] pinEntryText = DefaultPinInformation.constructPINEntryText(pinEntryInformation, mAccessory.getDisplayModule().getLineWidth(),  mAccessory.getLocale());
            sendPinUpdate(mAccessory, transaction, pinEntryInformation, pinEntryText, listener);
            try {
                // The pause spaces the updates out in time, so receivers see them arrive one after
                // another.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Plays a simulated PIN entry on the caller's thread. It returns true when a terminal outcome
     * (cancel or decline) has already been reported, so the caller must stop. It returns false
     * when processing should continue. When none of PIN_ASK_OK, PIN_WRONG or ONLINE_PIN is set, it
     * returns false without any callback. Otherwise the listener must be non-null, because it is
     * called without a check.
     */
    private boolean handlePinEntry(final DefaultTransaction transaction, final CardProcessingStartTransactionListener listener) {
        EnumSet<MockConfiguration.PaymentAccessoryOptions> paymentAccessoryOptions = MockConfigurationProvider.getInstance().getPaymentAccessoryOptions();
        if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_ASK_OK) ||
                paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_WRONG) ||
                paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.ONLINE_PIN)) {

            // ONLINE_PIN takes precedence for the verification method; PIN_ASK_OK and PIN_WRONG
            // both mean offline enciphered PIN.
            if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.ONLINE_PIN)) {
                ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE);
            } else {
                ((DefaultPaymentDetails) transaction.getPaymentDetails()).setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED);
            }

            // A STARTED update with value 0 opens every simulated PIN entry.
            DefaultPinInformation pinEntryInformation = new DefaultPinInformation(PinInformationStatus.STARTED, 0);
            String[] pinEntryText = DefaultPinInformation.constructPINEntryText(pinEntryInformation, mAccessory.getDisplayModule().getLineWidth(),  mAccessory.getLocale());
            listener.pinUpdate(mAccessory, transaction, pinEntryInformation, pinEntryText);

            // Simulates an earlier attempt: five updates, then a status update. With both
            // PIN_LAST_TRY and PIN_RETRY set, PIN_RETRY wins and the status is INCORRECT.
            if ((paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_LAST_TRY) || (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_RETRY)))) {
                sendPinUpdates(transaction, listener, 4);

                PinInformationStatus pinInformationStatus = PinInformationStatus.LAST_TRY;
                if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_RETRY)) {
                    pinInformationStatus = PinInformationStatus.INCORRECT;
                }

                pinEntryInformation = new DefaultPinInformation(pinInformationStatus, 0);
                pinEntryText = DefaultPinInformation.constructPINEntryText(pinEntryInformation, mAccessory.getDisplayModule().getLineWidth(), mAccessory.getLocale());
                listener.pinUpdate(mAccessory, transaction, pinEntryInformation, pinEntryText);
            }

            // ABORT is handled here, before the background task in startCardProcessing could see
            // it: three updates (values 0 to 2), then a USER_CANCELED cancel on the caller's
            // thread.
            if (MockConfiguration.PaymentAccessoryBehavior.ABORT == MockConfigurationProvider.getInstance().getPaymentAccessoryBehavior()) {
                sendPinUpdates(transaction, listener, 2);
                listener.cancel(mAccessory, transaction, CancelReason.USER_CANCELED);
                return true;
            }

            // Simulates the final PIN entry with five updates before the outcome is chosen.
            sendPinUpdates(transaction, listener, 4);


            // The outcome is chosen in this order: ONLINE_PIN continues without a COMPLETED
            // update; PIN_ASK_OK sends COMPLETED and continues; PIN_WRONG sends INCORRECT and
            // falls through to the decline. Example: with PIN_ASK_OK and PIN_WRONG both set,
            // PIN_ASK_OK wins and the transaction continues.
            if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.ONLINE_PIN)) {
                return false;
            } else if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_ASK_OK)) {
                pinEntryInformation = new DefaultPinInformation(PinInformationStatus.COMPLETED, 4);
                pinEntryText = DefaultPinInformation.constructPINEntryText(pinEntryInformation, mAccessory.getDisplayModule().getLineWidth(), mAccessory.getLocale());
                listener.pinUpdate(mAccessory, transaction, pinEntryInformation, pinEntryText);
                return false;
            } else if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_WRONG)) {
                pinEntryInformation = new DefaultPinInformation(PinInformationStatus.INCORRECT, 4);
                pinEntryText = DefaultPinInformation.constructPINEntryText(pinEntryInformation, mAccessory.getDisplayModule().getLineWidth(), mAccessory.getLocale());
                listener.pinUpdate(mAccessory, transaction, pinEntryInformation, pinEntryText);
            }

            // Reached only when PIN_WRONG is set without ONLINE_PIN or PIN_ASK_OK. The DECLINED
            // status is set right away, while the declined callback follows after the long delay
            // on a background thread. Returning true right away stops the caller meanwhile.
            declineTransaction(transaction, TransactionStatusDetailsCodes.DECLINED_PIN_WRONG);
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        Thread.sleep(MockConfigurationProvider.getInstance().getDelayLong());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    listener.declined(mAccessory, transaction);
                    return null;
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The mock keeps no per-transaction state to reset; only startListener carries over, and the
     * start calls replace it.
     */
    @Override
    public void setNewTransaction(DefaultTransaction transaction) {
        // do nothing
    }

    /**
     * Always answers with a TRANSACTION_ERROR failure, synchronously, and never reports success. A
     * null listener gets nothing, and tasks already queued by this module still run.
     */
    @Override
    public void abortTransaction(DefaultTransaction transaction, CardProcessingAbortTransactionListener listener) {
        if (listener != null) {
            listener.failure(this.mAccessory, transaction, new DefaultMposError(ErrorType.TRANSACTION_ERROR, "DefaultTransaction aborted"));
        }
    }

    /**
     * The listener is stored first, so later continue calls can use it. The configured source
     * decides the path. MAGSTRIPE or ICC sources report alternativeCard after the long delay,
     * pointing the caller to another interface. Any other source runs contactless processing with
     * source NFC_MAGSTRIPE. If the needed interface is not active, the method returns with no
     * callback at all.
     */
    @Override
    public void startNFCTransaction(final DefaultTransaction transaction, EnumSet<ActiveInterface> activeInterfaces, final CardProcessingStartTransactionListener listener) {
        startListener = listener;
        final MockConfiguration configuration = MockConfigurationProvider.getInstance();
        if (configuration.getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.MAGSTRIPE) {
            if (!activeInterfaces.contains(ActiveInterface.MAGSTRIPE)) {
                return;
            }
            // An InterruptedException from the sleep propagates and faults the task. There is no
            // continuation here, so in that case no callback is made.
            Task.callInBackground(new Callable() {
                @Override
                public Object call() throws InterruptedException {
                    Thread.sleep(configuration.getDelayLong());
                    listener.alternativeCard(mAccessory, transaction, CardType.MAGSTRIPE, createMagstripeInformation(configuration.getPaymentDetailsScheme()));
                    return null;
                }
            });
        } else if (configuration.getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.ICC || configuration.getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS) {
            if (!activeInterfaces.contains(ActiveInterface.ICC)) {
                return;
            }
            Task.callInBackground(new Callable() {
                @Override
                public Object call() throws InterruptedException {
                    Thread.sleep(configuration.getDelayLong());
                    listener.alternativeCard(mAccessory, transaction, CardType.ICC, null);
                    return null;
                }
            });
        } else {
            // Any source other than MAGSTRIPE, ICC and ICC_WITH_MULTIPLE_APPS lands here; PIN
            // entry runs only when ONLINE_PIN is set.
            startCardProcessing(transaction, PaymentDetailsSource.NFC_MAGSTRIPE, configuration.getPaymentAccessoryOptions().contains(MockConfiguration.PaymentAccessoryOptions.ONLINE_PIN));
        }
    }

    /**
     * With ICC_WITH_MULTIPLE_APPS, it synchronously offers two applications, indexes 0 and 1, and
     * expects continueTransactionWithAppSelection to resume. Any other source goes straight to ICC
     * processing with PIN entry enabled.
     */
    @Override
    public void startTransaction(final DefaultTransaction transaction, CardProcessingStartTransactionListener listener, Integer applicationIndex) {
        startListener = listener;
        MockConfiguration configuration = MockConfigurationProvider.getInstance();
        if (configuration.getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.ICC_WITH_MULTIPLE_APPS) {
            // A new list is built for each call, with names and identifiers chosen by scheme:
            // MASTERCARD entries, or the VISA-named entries for any other scheme.
            List<ApplicationInformation> applicationInformations = new ArrayList<>();
            if (configuration.getPaymentDetailsScheme() == PaymentDetailsScheme.MASTERCARD) {
                applicationInformations.add(new DefaultApplicationInformation(0, "Mocked MasterCard", "a000000004101001"));
                applicationInformations.add(new DefaultApplicationInformation(1, "Mocked MasterCard Checkings", "a000000004101002"));
            } else {
                applicationInformations.add(new DefaultApplicationInformation(0, "Mocked VISA", "A000000003101001"));
                applicationInformations.add(new DefaultApplicationInformation(1, "Mocked VISA DEBIT", "A000000003101002"));
            }

            startListener.appSelection(mAccessory, transaction, applicationInformations);
        } else {
            startCardProcessing(transaction, PaymentDetailsSource.ICC, true);
        }
    }



    /**
     * The success acknowledgement, passing a null transaction, goes out on a background thread.
     * Card processing then starts on the caller's thread, including any blocking PIN simulation,
     * so the two may reach listeners in either order.
     */
    @Override
    public void continueTransactionWithAppSelection(final DefaultTransaction transaction, ApplicationInformation applicationInformation, final GenericOperationSuccessFailureListener<PaymentAccessory, DefaultTransaction> listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                if (listener != null) {
                    listener.onOperationSuccess(mAccessory, null);
                }
                return null;
            }
        });

        startCardProcessing(transaction, PaymentDetailsSource.ICC, true);
    }

    /**
     * The superclass handling runs first, then onlineAuthorization goes synchronously to the
     * stored start listener. This requires an earlier start call to have set startListener.
     */
    @Override
    public void continueTransactionWithDccSelection(DefaultTransaction transaction, CardProcessingContinueTransactionListener listener) {
        super.continueTransactionWithDccSelection(transaction, listener);
        startListener.onlineAuthorization(mAccessory, transaction);
    }

    /**
     * The given listener is acknowledged first, on a background thread. Then, if a start listener
     * exists, the task waits the long delay and reports the final result. Three conditions each
     * lead to a decline: DECLINE_ONLINE behavior, the QUICK_CHIP workflow, or an offline ICC
     * transaction. Any other case is approved.
     */
    @Override
    public void continueTransactionWithOnlineAuthorization(final DefaultTransaction transaction, boolean success, final CardProcessingContinueTransactionListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                if (listener != null) {
                    listener.success(mAccessory, transaction);
                }

                final MockConfiguration configuration = MockConfigurationProvider.getInstance();


                if (startListener == null) {
                    return null;
                }

                try {
                    Thread.sleep(configuration.getDelayLong());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // True only for OFFLINE mode combined with an ICC source. Example: an offline
                // contactless transaction has source NFC_MAGSTRIPE, so it is not declined by this
                // condition.
                boolean isOfflineChipDetails = (transaction.getMode() == TransactionMode.OFFLINE && transaction.getPaymentDetails().getSource() == PaymentDetailsSource.ICC);
                if (configuration.getPaymentAccessoryBehavior().equals(MockConfiguration.PaymentAccessoryBehavior.DECLINE_ONLINE) || configuration.getProcessingWorkflowBehaviors().contains(MockConfiguration.ProcessingWorkflowBehavior.QUICK_CHIP) || isOfflineChipDetails
                        ) {
                    declineTransaction(transaction, TransactionStatusDetailsCodes.DECLINED_CARD_OR_TERMINAL_DECLINED);
                    startListener.declined(mAccessory, transaction);
                    return null;
                }

                // Approval is reported only when none of the three decline conditions holds.
                startListener.approved(mAccessory, transaction);

                return null;
            }
    }).

    continueWith(new Continuation<Object, Object>() {
        @Override
        public Object then (Task < Object > task) {
        // Exceptions thrown by the acknowledgement or by the start listener's callbacks fault the
        // task and are reported here as a failure.
        if (task.isCancelled() || task.isFaulted()) {
            startListener.failure(mAccessory, transaction, new DefaultMposError(task.getError()));
        }
        return null;
    }
    });
    }

    /**
     * A MAGSTRIPE source reports magstripe data. Every other source reports an EMV card with no
     * extra data. Each path needs its interface to be active and answers after the long delay;
     * otherwise it returns with no callback.
     */
    @Override
    public void detectCardOnInterface(EnumSet<ActiveInterface> activeInterfaces, boolean verifyPIN, final CardProcessingDetectCardListener listener) {
        final MockConfiguration configuration = MockConfigurationProvider.getInstance();
        if (configuration.getPaymentAccessorySource() == MockConfiguration.PaymentAccessorySource.MAGSTRIPE) {
            if (!activeInterfaces.contains(ActiveInterface.MAGSTRIPE)) {
                return;
            }
            // An interrupted sleep throws out of call() and faults the task, which skips the
            // success callback.
            Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws InterruptedException {
                    Thread.sleep(configuration.getDelayLong());
                    listener.success(mAccessory, CardType.MAGSTRIPE, createMagstripeInformation(configuration.getPaymentDetailsScheme()));
                    return null;
                }
            });
        } else {
            if (!activeInterfaces.contains(ActiveInterface.ICC)) {
                return;
            }
            Task.callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws InterruptedException {
                    Thread.sleep(configuration.getDelayLong());
                    listener.success(mAccessory, CardType.EMV, null);
                    return null;
                }
            });
        }
    }

    /**
     * Always reports removal after the short delay on a background thread; a null listener is
     * tolerated.
     */
    @Override
    public void detectCardRemoval(final CardProcessingRemoveCardListener listener) {

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                try {
                    Thread.sleep(MockConfigurationProvider.getInstance().getDelayShort());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    listener.success(mAccessory);
                }
                return null;
            }
        });
    }

    /**
     * Runs synchronously and requires a non-null listener. ABORT is checked before PIN_BYPASS, so
     * with both set the result is cancel. A bypass sends a single update, waits the short delay
     * and reports bypass. Otherwise five updates go out over the bus, then success with fixed byte
     * values.
     */
    @Override
    public void requestPIN(final DefaultTransaction transaction, boolean isPinBypassAllowed, CardProcessingRequestPINListener listener) {
        EnumSet<MockConfiguration.PaymentAccessoryOptions> paymentAccessoryOptions = MockConfigurationProvider.getInstance().getPaymentAccessoryOptions();

        if (MockConfiguration.PaymentAccessoryBehavior.ABORT == MockConfigurationProvider.getInstance().getPaymentAccessoryBehavior()) {
            listener.cancel(mAccessory, transaction);
            return;
        }

        if (paymentAccessoryOptions.contains(MockConfiguration.PaymentAccessoryOptions.PIN_BYPASS)) {
            DefaultPinInformation pinEntryInformation = new DefaultPinInformation(PinInformationStatus.UPDATED, 0);
            String[] pinEntryText = DefaultPinInformation.constructPINEntryText(pinEntryInformation, mAccessory.getDisplayModule().getLineWidth(), mAccessory.getLocale());
            // Passing null forces the bus path in sendPinUpdate, because this method's listener
            // type has no pinUpdate call.
            sendPinUpdate(mAccessory, transaction, pinEntryInformation, pinEntryText, null);

            try {
                Thread.sleep(MockConfigurationProvider.getInstance().getDelayShort());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            listener.bypass(mAccessory, transaction);
            return;
        }

        // Five bus updates (values 0 to 4, about 150 ms) block the caller before success is
        // reported.
        sendPinUpdates(transaction, null, 4);

        // Fixed hex constants, decoded again on every call, so every successful PIN request
        // returns the same byte values.
        byte[] kNonce = ByteHelper.fromHexString("BD52CFFC08402010");
        byte[] kSecureNumber = ByteHelper.fromHexString("000101026BDE5C000006");

        listener.success(mAccessory, transaction, kNonce, kSecureNumber, null, null);
    }

}
