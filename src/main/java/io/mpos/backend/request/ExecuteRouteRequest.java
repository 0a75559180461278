/*
 * Sends a card transaction to a frontend payment route as a flat map of form parameters, and turns
 * the HTML-like string reply into an execute-transaction DTO. The constructor points the request
 * at an ExecutePayment path carrying the session identifier and fills the parameter map from the
 * payment details, the whitelisted accessory and the transaction's own accessory. execute posts
 * that map. Because the instance is its own callback, the raw reply comes back to onResponse.
 * onResponse cuts a URL-encoded JSON value out of the reply, decodes and parses it, and passes
 * success or any failure on to the caller's callback.
 */
package io.mpos.backend.request;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryType;
import io.mpos.operations.ProviderUrls;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest2;
import io.mpos.network.http.UserAgentRequest;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.shared.processors.payworks.services.response.BackendObjectMapper;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionResponseDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.TransactionFlags;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public final class ExecuteRouteRequest extends UserAgentRequest implements BackendCallback<String> {
    /**
     * Shared between the constructor, which fills it, and execute, which posts it. Keys are
     * unique, so a later addParameter with the same key replaces the earlier value.
     */
    Map<String, String> parameters = new HashMap<>();
    /**
     * Receives the final outcome; onResponse and onError always hand over this request rather than
     * the one passed to them.
     */
    BackendCallback<BackendExecuteTransactionResponseDTO> responseCallback;
    ProviderMode providerMode;

    public ExecuteRouteRequest(DeviceInformation deviceInformation,
                               ProviderUrls providerUrls,
                               ProviderMode providerMode,
                               WhitelistAccessory accessory,
                               BackendCallback<BackendExecuteTransactionResponseDTO> callback,
                               Transaction transaction) {
        super(deviceInformation, providerUrls, providerMode, null);
        // The inherited callback is pointed at this instance so the raw String reply is parsed
        // here before the caller sees it. The caller's callback is kept separately in
        // responseCallback.
        this.callback = this;
        this.responseCallback = callback;
        this.providerMode = providerMode;
        // The session identifier is appended as a jsessionid path parameter, so the transaction
        // must already carry processing details with a session identifier.
        this.setPath("frontend/ExecutePayment;jsessionid=" + transaction.getProcessingDetails().getSessionIdentifier());

        // Runs inside the constructor, so the map is complete before execute can be called.
        populateParameters(accessory, transaction);
    }

    /**
     * Maps the detailed verification method to the route's CVM names. For example, PIN_ONLINE
     * becomes PIN_ENCIPHERED_ONLINE and NONE becomes NO_CVM. Any constant without a case falls to
     * the default and gives an empty string. A null argument makes the switch throw
     * NullPointerException.
     */
    private String toCvmString(PaymentDetailsCustomerVerificationDetailed cvm) {
        switch (cvm) {
            case NONE:
                return "NO_CVM";
            case SIGNATURE:
                return "SIGNATURE";
            case PIN_OFFLINE_PLAINTEXT:
                return "PIN_PLAINTEXT_BY_ICC";
            case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
                return "PIN_PLAINTEXT_BY_ICC_AND_SIGNATURE";
            case PIN_OFFLINE_ENCIPHERED:
                return "PIN_ENCIPHERED_BY_ICC";
            case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
                return "PIN_ENCIPHERED_BY_ICC_AND_SIGNATURE";
            case PIN_ONLINE:
                return "PIN_ENCIPHERED_ONLINE";
            case CUSTOMER_DEVICE:
                return "CARDHOLDER_DEVICE";
            default:
                return "";
        }
    }

    /**
     * When the scheme container has no brand, the route gets the placeholder "__" instead of a
     * null or a missing key.
     */
    protected String schemeBrand(PaymentDetailsScheme scheme) {
        String paymentMethod = new PaymentDetailsSchemesContainer(scheme).getBrand();

        if (paymentMethod == null) {
            paymentMethod = "__";
        }

        return paymentMethod;
    }

    /**
     * Returns "method.code". A non-UNKNOWN override type wins over the actual type. For example,
     * override UNKNOWN and actual REFUND give method + ".RF". A missing method with CHARGE gives
     * "__.DB". Types with no case, such as UNKNOWN itself, keep the code "__". A null override
     * bypasses the UNKNOWN check and makes the switch throw NullPointerException.
     */
    protected String paymentMethodCode(PaymentDetailsScheme scheme, TransactionType actualType, TransactionType overridingType) {
        String paymentMethod = new PaymentDetailsSchemesContainer(scheme).getMethod();

        if (paymentMethod == null) {
            paymentMethod = "__";
        }

        String paymentCode = "__";

        TransactionType type = overridingType;

        if (type == TransactionType.UNKNOWN) {
            type  = actualType;
        }

        switch (type) {
            case CHARGE:
                paymentCode = "DB";
                break;
            case REFUND:
            case CREDIT:
                paymentCode = "RF";
                break;
            case PREAUTHORIZE:
                paymentCode = "PA";
                break;
        }

        return paymentMethod + "." + paymentCode;
    }

    @Override
    public void onError(final BackendRequest2 request, MposError error) {
        responseCallback.onError(this, error);
    }

    @Override
    public void onResponse(final BackendRequest2 request, String response) {
        // A null reply is reported as an invalid server response and not parsed.
        if (response == null) {
            onError(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No response received!"));
            return;
        }

        String start = "URL=";
        String json = null;
        // The JSON is taken from after the first "=" that follows "URL=", up to the next double
        // quote. For example, in a URL=x?d=%7B%7D" the marker is at 2, the next "=" at 9 and the
        // quote at 16, which gives %7B%7D and decodes to {}.
        int start1 = response.indexOf(start);
        int start2 = response.indexOf("=", start1 + start.length());
        int end2 = response.indexOf("\"", start1 + start.length() + 1);

        // start1 must be above zero, so a reply that begins with "URL=" is rejected along with one
        // that lacks the marker. The quote search skips one character after the marker.
        if (start1 > 0 && start2 > start1 && end2 > start2) {
            json = response.substring(start2 + 1, end2);
        }

        if (json == null) {
            onError(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response: " + response));
            return;
        }

        BackendExecuteTransactionResponseDTO executeTransactionResponseDTO;
        try {
            // The extracted value is URL-decoded as UTF-8 before JSON mapping. A decoding or
            // mapping exception is reported with the full reply, and the exception is attached to
            // the error.
            String decodedJson = URLDecoder.decode(json, "utf-8");
            BackendObjectMapper backendObjectMapper = new BackendObjectMapper();
            Log.t("ExecuteTransactionRouteExternalService", "Execute JSON: " + decodedJson);
            executeTransactionResponseDTO = backendObjectMapper.readValue(decodedJson, BackendExecuteTransactionResponseDTO.class);
        } catch (Exception e) {
            DefaultMposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response:" + response + " Exception thrown " + e.getLocalizedMessage());
            error.add(e);
            onError(this, error);
            return;
        }

        // A mapper result of null is reported separately from a thrown exception, so the caller
        // never receives a null DTO.
        if (executeTransactionResponseDTO == null) {
            onError(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Could not parse server response:" + response));
            return;
        }

        responseCallback.onResponse(this, executeTransactionResponseDTO);
    }

    /**
     * Fills the map from the transaction. An UNKNOWN scheme returns before anything is added, so
     * execute then posts an empty map. The casts require DefaultTransaction and
     * DefaultPaymentDetails, and the transaction's accessory and its details must be non-null.
     * Card data is added only for magnetic stripe and ICC or contactless sources; other sources
     * send just the common fields.
     */
    protected void populateParameters(WhitelistAccessory accessory, Transaction transaction) {

        if(PaymentDetailsScheme.UNKNOWN.equals(transaction.getPaymentDetails().getScheme())) {
            return;
        }

        DTOConversionHelper helper = new DTOConversionHelper();
        PaymentDetailsScheme scheme = transaction.getPaymentDetails().getScheme();
        addParameter("ACCOUNT.POS.TRANSACTION_SOURCE", "POS");

        addParameter("ACCOUNT.BRAND", schemeBrand(scheme));

        addParameter("CRITERION.transaction.paymentDetails.scheme", transaction.getPaymentDetails().getScheme().name());
        addParameter("CRITERION.transaction.paymentDetails.cvm", toCvmString(((DefaultPaymentDetails) transaction.getPaymentDetails()).getCustomerVerificationDetailed()));

        // The same source string is sent twice, here as the entry mode and again below as a
        // criterion.
        addParameter("ACCOUNT.POS.ENTRY_MODE", helper.createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));

        {
            addParameter("PAYMENT.CODE", paymentMethodCode(scheme, transaction.getType(), ((DefaultTransaction)transaction).getInternalTypeOverride()));
        }
        addParameter("CRITERION.transaction.paymentDetails.source", helper.createPaymentDetailsSourceString(transaction.getPaymentDetails().getSource()));

        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;

        // The offline-authorization flag is added only for offline approval; otherwise the key is
        // left out rather than sent as false.
        if (TransactionFlags.ApprovalType.OFFLINE == defaultTransaction.getFlags().getApprovalType()) {
            addParameter("PROCESSING.POS.OFFLINE_AUTHORIZATION", "TRUE");
        }

        // Version parameters are left out when null, instead of being sent as empty strings by
        // addParameter.
        if(accessory.getSoftwareVersion() != null) {
            addParameter("CRITERION.terminal.softwareVersion", accessory.getSoftwareVersion());
        }

        if(accessory.getConfigurationVersion() != null) {
            addParameter("CRITERION.terminal.configurationVersion", accessory.getConfigurationVersion());
        }

        // The terminal ID is looked up per scheme, so one accessory can report different IDs for
        // different schemes; a null result omits the key.
        String terminalId = accessory.getTerminalId(scheme);

        if (terminalId != null) {
            addParameter("ACCOUNT.POS.TERMINAL_ID", terminalId);
        }

        addParameter("CONTACT.EMAIL", "dev.null@gateway.example");
        addParameter("CRITERION.sdkVersion", buildUserAgent());

        Accessory accessory1 = defaultTransaction.getAccessory();

        addParameter("CRITERION.terminal.serialNumber",accessory1.getAccessoryDetails().getSerialNumber());
        addParameter("CRITERION.terminal.model", accessory1.getType().name());


        addParameter("ACCOUNT.POS.PIN_ENTRY_CAPABILITY", "PIN_ENTRY_AVAILABLE");
        addParameter("ACCOUNT.POS.DEVICE_ID", accessory1.getAccessoryDetails().getSerialNumber());
        // For the MOCK accessory type, the device type is the accessory details' own type string.
        // All other types go through the conversion helper.
        addParameter("ACCOUNT.POS.DEVICE_TYPE", AccessoryType.MOCK.equals(accessory1.getType())?accessory1.getAccessoryDetails().getType():new DTOConversionHelper().createAccessoryTypeString(accessory1.getType()));

        if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE ||
                transaction.getPaymentDetails().getSource() == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK) {

            // Magnetic stripe, including fallback, sends SRED data and KSN always, with null
            // becoming an empty string. PIN data and KSN are sent only when both are present.
            PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper((DefaultPaymentDetails) defaultTransaction.getPaymentDetails());

            MagstripeInformation magstripeInformation = magstripeWrapper.getMagstripeInformation();

            addParameter("ACCOUNT.POS.ENCRYPTED_SRED_DATA", magstripeInformation.getSredData());
            addParameter("ACCOUNT.POS.ENCRYPTED_SRED_KSN", magstripeInformation.getSredKSN());

            if (magstripeInformation.getPinData() != null && magstripeInformation.getPinKSN() != null) {
                addParameter("ACCOUNT.POS.ENCRYPTED_PIN_DATA", magstripeInformation.getPinData());
                addParameter("ACCOUNT.POS.ENCRYPTED_PIN_KSN", magstripeInformation.getPinKSN());
            }


            if (magstripeInformation.getCardholderName() != null) {
                addParameter("ACCOUNT.HOLDER", magstripeInformation.getCardholderName());
            }


            // Track 3 is sent as hex of its US-ASCII bytes and is skipped when null or empty.
            if (magstripeInformation.getUnencryptedTrack3() != null && magstripeInformation.getUnencryptedTrack3().length() > 0) {
                String binary = magstripeInformation.getUnencryptedTrack3();
                String hex = ByteHelper.toHexShortString(binary.getBytes(Charset.forName("US-ASCII")));
                addParameter("ACCOUNT.POS.TRACK_3", hex);
            }

            addParameter("CRITERION.transaction.paymentDetails.maskedAccount", magstripeInformation.getMaskedAccountNumber());

            Log.d("ExecuteTransactionRouteExternalService", magstripeInformation.getSredData());
            Log.d("ExecuteTransactionRouteExternalService", magstripeInformation.getSredKSN());

        } else if (transaction.getPaymentDetails().getSource() == PaymentDetailsSource.ICC
                || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_ICC || transaction.getPaymentDetails().getSource() == PaymentDetailsSource.NFC_MAGSTRIPE) {

            PaymentDetailsIccWrapper iccDataWrapper = new PaymentDetailsIccWrapper((DefaultPaymentDetails) defaultTransaction.getPaymentDetails());

            // The ARQC TLV objects are serialized flat. When serialization yields null, both ICC
            // data keys are omitted. The ACCOUNT key gets upper-case hex and the criterion key
            // gets the helper's case unchanged.
            byte[] arqcBytes = TLVHelper.serializeFlatTlvObjects(iccDataWrapper.getDataArqc());

            if (arqcBytes != null) {
                String arqcHexWithout7_7 = ByteHelper.toHexShortString(arqcBytes);
                addParameter("ACCOUNT.POS.ICC_DATA", arqcHexWithout7_7.toUpperCase());
                addParameter("CRITERION.transaction.paymentDetails.iccData.arqc",arqcHexWithout7_7);
            }

            addParameter("ACCOUNT.POS.TRANSACTION_SEQUENCE_NUMBER", iccDataWrapper.getTransactionSequenceNumber());

            // prefer the card sequence number from the ICC information, fall back to the wrapper's own one
            String sequence = iccDataWrapper.getIccInformation().getCardSequenceNumber();

            if (sequence == null) {
                sequence = iccDataWrapper.getCardSequenceNumber();
            }

            Log.t("ExecuteTransactionRouteExternalService", "sequence number is now set to "+sequence);
            // The final value may still be null, and addParameter then sends an empty string.
            addParameter("ACCOUNT.POS.PAN_SEQUENCE_NUMBER", sequence);

            IccInformation iccInformation = iccDataWrapper.getIccInformation();
            addParameter("ACCOUNT.POS.ENCRYPTED_SRED_DATA", iccInformation.getSredData());
            addParameter("ACCOUNT.POS.ENCRYPTED_SRED_KSN", iccInformation.getSredKSN());

            // As with magnetic stripe, the PIN pair is sent only when both values exist.
            if (iccInformation.getPinData() != null && iccInformation.getPinKSN() != null) {
                addParameter("ACCOUNT.POS.ENCRYPTED_PIN_DATA", iccInformation.getPinData());
                addParameter("ACCOUNT.POS.ENCRYPTED_PIN_KSN", iccInformation.getPinKSN());
            }


            if (iccInformation.getCardholderName() != null) {
                addParameter("ACCOUNT.HOLDER", iccInformation.getCardholderName());
            }

            addParameter("ACCOUNT.EXPIRY_YEAR", iccDataWrapper.getApplicationExpiryDateYear());
            addParameter("ACCOUNT.EXPIRY_MONTH", iccDataWrapper.getApplicationExpiryDateMonth());

            Log.d("ExecuteTransactionRouteExternalService", iccInformation.getSredData());
            Log.d("ExecuteTransactionRouteExternalService", iccInformation.getSredKSN());

            addParameter("CRITERION.transaction.paymentDetails.maskedAccount", iccDataWrapper.getIccInformation().getMaskedAccountNumber());
        }
    }

    /**
     * Null values become empty strings, so every key that is added is present in the posted map.
     * The key is logged so the missing value can be traced.
     */
    public void addParameter(String key, String value) {
        if (value == null) {
            value = "";
            Log.d("ExecuteTransactionRouteExternalService", "Whooo, don't add a null value. Will add an empty string instead. key: " + key);
        }

        parameters.put(key, value);
    }

    @Override
    public void execute() {
        // Uses the inherited two-argument post with the accumulated map. The reply reaches
        // onResponse because the constructor set this instance as the callback.
        post(getUrl(), parameters);
    }
}
