/*
 * Turns localized prompts, PIN-entry text and transaction status codes into lines for a payment
 * accessory, and fills EMV receipt fields and customer-verification checks from transaction data.
 * Text reaches the accessory by two routes: an AccessoryDisplayedTextUpdateBusEvent posted on the
 * shared bus, and, when a listener is given, a direct displayText call whose outcome goes to that
 * listener. The three synchronized entry points funnel into two private routines that use both
 * routes, while showPinEntry and displayLocalizedText only post on the bus.
 */
package io.mpos.magstripe.workflow;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.displayupdate.DisplayUpdateType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.receipts.impl.EmvTransactionData;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.paymentdetails.PinInformation;
import io.mpos.shared.accessories.EncryptionDetailsState;
import io.mpos.shared.accessories.displayupdate.DefaultDisplayUpdateSupport;
import io.mpos.shared.accessories.displayupdate.DefaultPINDisplayUpdateSupport;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.events.BusProvider;
import io.mpos.shared.events.providercomponent.AccessoryDisplayedTextUpdateBusEvent;
import io.mpos.shared.helper.Log;
import io.mpos.shared.localization.LocalizationPrompt;
import io.mpos.shared.localization.LocalizationPromptParameters;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPinInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.provider.AbstractProvider;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.emv.TagAuthorisationResponseCode;
import io.mpos.specs.emv.TagTerminalVerificationResults;
import io.mpos.specs.emv.TagTransactionStatusInformation;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import java.util.Arrays;

/**
 * Holds no fields and every member is static; the synchronized methods share the lock on this
 * class object, so one thread's localization and displayText submission is not interleaved with
 * another's.
 */
public class AccessoryPromptHelper {

    /**
     * Only posts on the bus and never calls the accessory itself; the event pairs the lines with a
     * DefaultPINDisplayUpdateSupport built from the same accessory and PIN details.
     */
    public static void showPinEntry(PaymentAccessory hardwareAccessory, PinInformation pinInformation) {
        // Lines are sized by LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE rather than by this
        // accessory, and use the provider-wide locale in AbstractProvider.sLocale.
        String[] pinEntryTextLines = DefaultPinInformation.constructPINEntryText(pinInformation, LocalizationServer.DEFAULT_SYSTEM_DISPLAY_SIZE, AbstractProvider.sLocale);

        AccessoryDisplayedTextUpdateBusEvent accessoryEvent = new AccessoryDisplayedTextUpdateBusEvent(pinEntryTextLines, DisplayUpdateType.PIN,
                new DefaultPINDisplayUpdateSupport(hardwareAccessory, pinInformation));

        BusProvider.getInstance().post(accessoryEvent);
    }

    /**
     * Shares the class lock with the other synchronized display methods; the listener's success
     * callback receives the prompt passed in, not the lines actually shown.
     */
    public synchronized static void displayTransactionStatus(final PaymentAccessory accessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                                             final LocalizationPrompt prompt, TransactionStatusDetailsCodes code, TransactionType type) {

        displayStatusDetailsText(accessory, listener, prompt, code, type);
    }

    /**
     * The varargs errors become the prompt's format arguments; with none given they arrive as an
     * empty array.
     */
    public synchronized static void displayPromptWithType(final PaymentAccessory accessory,
                                                             final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                                             final LocalizationPrompt prompt,
                                                             TransactionType type,
                                                             String... errors) {

        displayPromptWithListener(accessory, type, listener, prompt, errors);
    }

    public synchronized static void displayPromptText(final PaymentAccessory accessory,
                                                      final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                                      final LocalizationPrompt prompt,
                                                      String... errors) {

        // Passes null as the type, so that null reaches subPromptFromTransactionType in both
        // localization passes.
        displayPromptWithListener(accessory, null, listener, prompt, errors);
    }

    /**
     * Localizes without initFromPaymentAccessory, so these centered lines follow the server's
     * default layout; the accessory is only handed to DefaultDisplayUpdateSupport inside the
     * event, and no outcome is reported.
     */
    public static void displayLocalizedText(PaymentAccessory accessory, LocalizationPrompt prompt, TransactionType type, String... arguments) {
        LocalizationServer localizationServer = LocalizationServer.getInstance();
        LocalizationPromptParameters params = new LocalizationPromptParameters.Builder(prompt).subPromptFromTransactionType(type).arguments(arguments).build();
        String[] displayText = localizationServer.getCenteredLocalizationArray(params);

        AccessoryDisplayedTextUpdateBusEvent accessoryEvent = new AccessoryDisplayedTextUpdateBusEvent(displayText, DisplayUpdateType.TEXT, new DefaultDisplayUpdateSupport(accessory));
        BusProvider.getInstance().post(accessoryEvent);
    }

    private static void displayPromptWithListener(final PaymentAccessory accessory,
                                                  final TransactionType type,
                                                  final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                                  final LocalizationPrompt prompt,
                                                  String... errors) {
        // A null accessory returns before anything is posted or shown, and neither listener
        // callback runs, so a caller waiting on the listener gets no answer.
        if (accessory == null) {
            return;
        }

        // The generic copy goes on the bus first; the direct call below sends a second copy built
        // from the same prompt, type and arguments.
        AccessoryPromptHelper.displayLocalizedText(accessory, prompt, type, errors);

        LocalizationServer localizationServer = LocalizationServer.getInstance();
        // Unlike the bus copy, this pass is initialized from the accessory, so its lines can
        // differ in layout from what was posted.
        LocalizationPromptParameters params = new LocalizationPromptParameters.Builder(prompt).initFromPaymentAccessory(accessory).arguments(errors).subPromptFromTransactionType(type).build();
        String[] displayText = localizationServer.getCenteredLocalizationArray(params);

        Log.d("PaymentWorkflowHelper", "Displaying Accessory Text: " + Arrays.toString(displayText));
        // The listener must be non-null whenever the accessory is, because both callbacks call it
        // without a check; failures pass the accessory's MposError through unchanged.
        accessory.displayText(new GenericOperationSuccessFailureListener<Accessory, String[]>() {
            @Override
            public void onOperationFailure(Accessory source, MposError error) {
                listener.onOperationFailure(source, error);
            }

            @Override
            public void onOperationSuccess(Accessory source, String[] displayText) {
                listener.onOperationSuccess(source, prompt);
            }
        }, displayText);
    }

    /**
     * Only contactless Visa-family payments are changed; every other input returns untouched.
     * Example: an NFC_ICC Visa-family card whose ARQC data lacks a TVR gets one appended, while a
     * source other than NFC_ICC or NFC_MAGSTRIPE returns at the first check.
     */
    public static void ensureTerminalVerificationResults(PaymentDetails paymentDetails) {
        if (!(paymentDetails.getSource() == PaymentDetailsSource.NFC_ICC ||
                    paymentDetails.getSource() == PaymentDetailsSource.NFC_MAGSTRIPE)) {
            return;
        }
        // Checked before isVisaFamily so a payment with no scheme returns instead of throwing.
        if (paymentDetails.getScheme() == null) {
            return;
        }
        else if (!paymentDetails.getScheme().isVisaFamily()) {
            return;
        }
        // Add an all-zero TVR to the ARQC data when the card did not provide one
        PaymentDetailsIccWrapper details = new PaymentDetailsIccWrapper(paymentDetails);
        PrimitiveTlv tvr = TLVHelper.findFirstPrimitiveItemInArray(TagTerminalVerificationResults.TAG_BYTES, details.getDataArqc());
        // An existing TVR is never replaced, so repeated calls add at most one.
        if (tvr != null) {
            return;
        }

        byte[] tvrValue = ByteHelper.fromHexString("0000000000");
        tvr = new PrimitiveTlv(TagTerminalVerificationResults.TAG_BYTES, tvrValue);
        // getExtendedWithTlvObject returns the ARQC data with the new item added, and that result
        // is stored back through the wrapper; ten hex digits give a five-byte value.
        details.setDataArqc(TLVHelper.getExtendedWithTlvObject(details.getDataArqc(), tvr));
    }

    /**
     * Copies up to three EMV results into the transaction's receipt data, then sets the
     * application label and hex application ID from the payment details. A null array returns
     * before anything is written, including the application fields, while an empty array still
     * writes them. Items that are not PrimitiveTlv are skipped, and a tag that appears more than
     * once is written once per occurrence in array order, so the last occurrence is the last value
     * set.
     */
    public static void populateReceiptDetails(Object[] tlvItems, DefaultTransaction transaction) {
        if (tlvItems == null) {
            return;
        }
        EmvTransactionData transactionData = transaction.getReceiptDetails();
        for (Object o : tlvItems) {
            if (o instanceof PrimitiveTlv) {
                PrimitiveTlv tlv = (PrimitiveTlv) o;
                // The else-if chain matches each item against at most one tag; items with any
                // other tag are ignored.
                if (tlv.hasThisTag(TagTransactionStatusInformation.TAG_BYTES)) {
                    TagTransactionStatusInformation tag = TagTransactionStatusInformation.wrap(tlv);
                    transactionData.setTransactionStatusInformation(tag.getValueAsString());
                }
                else if (tlv.hasThisTag(TagTerminalVerificationResults.TAG_BYTES)) {
                    TagTerminalVerificationResults tag = TagTerminalVerificationResults.wrap(tlv);
                    transactionData.setTerminalVerificationResult(tag.getValueAsString());
                }
                else if (tlv.hasThisTag(TagAuthorisationResponseCode.TAG_BYTES)) {
                    TagAuthorisationResponseCode tag = TagAuthorisationResponseCode.wrap(tlv);
                    transactionData.setAuthorizationCode(tag.getValueAsString());
                }
            }
        }
        // Runs for every non-null array whatever tags were found, so the application fields are
        // set on each call.
        PaymentDetailsIccWrapper paymentDetails = new PaymentDetailsIccWrapper(transaction.getPaymentDetails());
        transactionData.setApplicationLabel(paymentDetails.getApplicationName());
        transactionData.setApplicationId(ByteHelper.toHexShortString(paymentDetails.getApplicationIdentifier()));
    }

    public static boolean isPinReady(PaymentAccessory hardwareAccessory) {
        // Casts without a check, so a PaymentAccessory that is not an AbstractPaymentAccessory
        // throws ClassCastException.
        AbstractPaymentAccessory accessory = (AbstractPaymentAccessory) hardwareAccessory;
        // True only for READY; any other PIN encryption state gives false.
        return accessory.getEncryptionDetails().getPinState() == EncryptionDetailsState.READY;
    }

    public static boolean requiresPin(DefaultTransaction transaction) {
        // The payment details must be DefaultPaymentDetails and the verification non-null, since
        // the cast and the enum switch throw otherwise.
        DefaultPaymentDetails defaultPaymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // PIN and PIN_AND_SIGNATURE give true; every other value, SIGNATURE for example, falls
        // through to false.
        switch (defaultPaymentDetails.getCustomerVerification()) {
            case PIN:
            case PIN_AND_SIGNATURE:
                return true;
        }
        return false;
    }

    /**
     * The status code is turned into a string by DTOConversionHelper, localized as a prompt of its
     * own, and its centered lines then fill the arguments of prompt. This happens twice: once
     * without accessory details for the bus copy, and once initialized from the accessory for the
     * displayText call. In the accessory pass only the status-details prompt gets the transaction
     * sub-prompt, while the bus copy passes type to both.
     */
    private static void displayStatusDetailsText(final PaymentAccessory accessory, final GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                          final LocalizationPrompt prompt, TransactionStatusDetailsCodes code, TransactionType type) {
        // Same silent return as the private prompt routine: nothing is posted and the listener is
        // not called.
        if (accessory == null) {
            return;
        }
        LocalizationServer localizationServer = LocalizationServer.getInstance();
        String statusDetails = new DTOConversionHelper().createTransactionStatusDetailsCodeString(code);
        LocalizationPromptParameters params = new LocalizationPromptParameters.Builder(statusDetails).subPromptFromTransactionType(type).build();
        String[] displayText = localizationServer.getCenteredLocalizationArray(params);
        displayLocalizedText(accessory, prompt, type, displayText);

        params = new LocalizationPromptParameters.Builder(statusDetails).initFromPaymentAccessory(accessory).subPromptFromTransactionType(type).build();
        String[] detailsParameter = localizationServer.getCenteredLocalizationArray(params);
        params = new LocalizationPromptParameters.Builder(prompt).initFromPaymentAccessory(accessory).arguments(detailsParameter).build();
        String[] finalText = localizationServer.getCenteredLocalizationArray(params);

        Log.d("PaymentWorkflowHelper", "Displaying Accessory Text: " + Arrays.toString(finalText));
        // As in the prompt routine, success reports the original prompt and failures pass the
        // accessory's MposError straight through.
        accessory.displayText(new GenericOperationSuccessFailureListener<Accessory, String[]>() {
            @Override
            public void onOperationFailure(Accessory source, MposError error) {
                listener.onOperationFailure(source, error);
            }

            @Override
            public void onOperationSuccess(Accessory source, String[] displayText) {
                listener.onOperationSuccess(source, prompt);
            }
        }, finalText);
    }

    public static boolean requiresSignature(DefaultTransaction transaction) {
        // Same cast and null preconditions as requiresPin; SIGNATURE and PIN_AND_SIGNATURE give
        // true, so PIN_AND_SIGNATURE makes both checks true.
        DefaultPaymentDetails defaultPaymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        switch (defaultPaymentDetails.getCustomerVerification()) {
            case SIGNATURE:
            case PIN_AND_SIGNATURE:
                return true;
        }
        return false;
    }

    public static boolean requiresCustomerIdentification(DefaultTransaction transaction) {
        return transaction.isCustomerIdentificationRequired();
    }

    // The workflows name the display, PIN and receipt-data helpers above in several ways; each
    // name below runs the matching helper.

    public static void showPrompt(PaymentAccessory accessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                  LocalizationPrompt prompt, String... arguments) {
        displayPromptText(accessory, listener, prompt, arguments);
    }

    /**
     * Chosen over the varargs overload when a TransactionType is passed; no format arguments are
     * sent, so errors arrives empty.
     */
    public static void showPrompt(PaymentAccessory accessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                  LocalizationPrompt prompt, TransactionType type) {
        displayPromptWithType(accessory, listener, prompt, type);
    }

    public static void showPrompt(PaymentAccessory accessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                  LocalizationPrompt prompt, TransactionStatusDetailsCodes code, TransactionType type) {
        // Goes through the synchronized status path, so the code's localized text fills the
        // prompt's arguments.
        displayTransactionStatus(accessory, listener, prompt, code, type);
    }

    public static void displayPrompt(PaymentAccessory accessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                     LocalizationPrompt prompt, String... arguments) {
        displayPromptText(accessory, listener, prompt, arguments);
    }

    public static void displayPrompt(PaymentAccessory accessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                     LocalizationPrompt prompt, TransactionType type) {
        displayPromptWithType(accessory, listener, prompt, type);
    }

    public static void displayPrompt(PaymentAccessory accessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                     LocalizationPrompt prompt, TransactionStatusDetailsCodes code, TransactionType type) {
        displayTransactionStatus(accessory, listener, prompt, code, type);
    }

    /**
     * Without a listener the text only goes out on the bus, as with displayLocalizedText.
     */
    public static void displayPrompt(PaymentAccessory accessory, LocalizationPrompt prompt, TransactionType type, String... arguments) {
        displayLocalizedText(accessory, prompt, type, arguments);
    }

    /**
     * The public overload takes the listener second; the private routine of the same name takes
     * the type second and is reached from displayPromptText and displayPromptWithType.
     */
    public static void displayPromptWithListener(PaymentAccessory accessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                                 LocalizationPrompt prompt, String... arguments) {
        displayPromptText(accessory, listener, prompt, arguments);
    }

    public static void displayPromptWithListener(PaymentAccessory accessory, GenericOperationSuccessFailureListener<Accessory, LocalizationPrompt> listener,
                                                 LocalizationPrompt prompt, TransactionStatusDetailsCodes code, TransactionType type) {
        displayTransactionStatus(accessory, listener, prompt, code, type);
    }

    public static void showPinPrompt(PaymentAccessory hardwareAccessory, PinInformation pinInformation) {
        showPinEntry(hardwareAccessory, pinInformation);
    }

    /** Cryptogram TLV data (ARQC, TC or AAC) goes into the receipt data. */
    public static void applyCryptogram(Object[] tlvItems, DefaultTransaction transaction) {
        // Runs exactly the same code as processArpc: the same three tags are read whichever
        // message the items come from.
        populateReceiptDetails(tlvItems, transaction);
    }

    /** The issuer response carries the authorisation response code for the receipt. */
    public static void processArpc(Object[] tlvItems, DefaultTransaction transaction) {
        populateReceiptDetails(tlvItems, transaction);
    }

    public static void prepareOnlineAuthorization(PaymentDetails paymentDetails) {
        // Only contactless Visa-family details without a TVR are changed; every other input passes
        // through untouched.
        ensureTerminalVerificationResults(paymentDetails);
    }

    public static boolean isSignatureRequired(DefaultTransaction transaction) {
        // Same cast and null rules as requiresSignature.
        return requiresSignature(transaction);
    }
}
