/*
 * Rebuilds a finished offline Transaction from a locally stored offline DTO. createTransaction is
 * the one public conversion method. It creates a DefaultTransaction from amount, currency and
 * type. Private populate steps then fill in parameters, status details, reader and payment
 * details, the signature attachment and refunds. Last, it derives the error from the final status
 * code and fixes auto capture, the OFFLINE mode and the ENDED state. Stored status strings pass
 * through a step that folds approved and pending-execution codes into
 * ACCEPTED_WAITING_FOR_SUBMISSION. Two switch tables then turn that code into a TransactionStatus
 * and an optional MposError. The includeSensitiveCardData flag gates ICC or magstripe card fields
 * and the signature bytes.
 */
package io.mpos.shared.offline;

import android.util.Base64;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.accessories.DefaultAccessoryDetails;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsMagstripeWrapper;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineAttachmentsDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineRefundTransactionDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineSignatureDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendTransactionParametersDTO;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionCardPresentDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionReaderDataDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendStatusDetailsDTO;
import io.mpos.shared.transactions.DefaultRefundDetails;
import io.mpos.shared.transactions.DefaultRefundTransaction;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.helper.ByteHelper;
import io.mpos.transactions.Currency;
import io.mpos.transactions.DefaultTransactionDetails;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.TipAdjustStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionMode;
import io.mpos.transactions.TransactionState;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts {@link LocalOfflineTransactionDTO} back into a usable {@link Transaction} with all relevant
 * information.
 */
public class OfflineTransactionDtoToTransactionConverter {

    /**
     * Log tag, used only when a created date string cannot be parsed.
     */
    private static final String TAG = "DtoToTxConverter";

    /**
     * Supplied by the caller and shared by every conversion. It parses both the transaction's
     * created string and each refund's created string.
     */
    private final DateFormat iso8601DateFormat;
    /**
     * Supplied by the caller. Most string-to-enum lookups here go through it: transaction type,
     * status code, scheme, source, verification method and accessory type. It also builds the
     * receipt details.
     */
    private final DTOConversionHelper dtoConversionHelper;

    /**
     * Stores both collaborators as given; neither is checked here.
     */
    public OfflineTransactionDtoToTransactionConverter(DTOConversionHelper dtoConversionHelper, DateFormat iso8601DateFormat) {
        this.dtoConversionHelper = dtoConversionHelper;
        this.iso8601DateFormat = iso8601DateFormat;
    }

    /**
     * Creates the {@link MposError} matching the given status details code, or null if none applies.
     */
    private MposError createErrorForStatusDetailsCode(TransactionStatusDetailsCodes statusDetailsCode) {
        // Assigned in every branch of the switch below, so the method returns exactly one result
        // per code: null or a new error object.
        MposError error;

        switch (statusDetailsCode) {
            // Approved, pending, initialized, declined and aborted codes are outcomes rather than
            // failures, so they carry no error object. A declined or aborted transaction shows
            // that through its status alone (see createStatusForStatusDetailsCode).
            case APPROVED:
            case PENDING_WAITING_FOR_EXECUTION:
            case ACCEPTED_WAITING_FOR_SUBMISSION:
            case NONE:
            case INITIALIZED_AT_SERVER:
            case INITIALIZED_AT_PROCESSOR:
            case INITIALIZED_WITH_REPLACEMENT:
            case PENDING_WAITING_FOR_PROCESSOR:
            case PENDING_AWAITING_FINALIZATION:
            case DECLINED_CARD_OR_TERMINAL_DECLINED:
            case DECLINED_PROCESSOR:
            case DECLINED_INVALID_TERMINAL_SOFTWARE:
            case DECLINED_INVALID_TERMINAL_CONFIGURATION:
            case DECLINED_INVALID_TERMINAL:
            case DECLINED_INVALID_SESSION_EXPIRED:
            case DECLINED_PIN_WRONG:
            case DECLINED_PIN_WRONG_TOO_OFTEN:
            case DECLINED_CARD_EXPIRED:
            case DECLINED_CARD_INVALID_SCHEME:
            case DECLINED_CARD_INVALID_PAN:
            case DECLINED_CARD_STOLEN:
            case DECLINED_CARD_USE_ORIGINAL:
            case DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT:
            case DECLINED_PROCESSOR_INCONSISTENT_STATE:
            case DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED:
            case DECLINED_MALFORMED_REQUEST:
            case DECLINED_MANIPULATION_SUSPECTED:
            case DECLINED_CARD_BLOCKED:
            case DECLINED_INSUFFICIENT_FUNDS:
            case DECLINED_TRANSACTION_FREQUENCY_EXCEEDED:
            case DECLINED_CARD_LOST:
            case DECLINED_INVALID_SCHEME:
            case DECLINED_INVALID_AMOUNT:
            case DECLINED_INVALID_CONFIGURATION:
            case DECLINED_DUPLICATE_TRANSACTION:
            case DECLINED_INVALID_WORKFLOW:
            case DECLINED_PROCESSOR_CARD_EXPIRED:
            case DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE:
            case DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED:
            case DECLINED_AMOUNT_EXCEEDS_LIMIT:
            case ABORTED_SHOPPER_REMOVED_CARD:
            case ABORTED_SHOPPER_ABORTED:
            case ABORTED_MERCHANT_ABORTED:
            case ABORTED_PRESENT_CARD_TIMED_OUT:
                error = null;
                break;

            // Every processor and terminal error code in this group maps to TRANSACTION_ERROR and
            // shares one message text.
            case ERROR_INVALID_PROCESSOR_FORMAT:
            case ERROR_INVALID_PROCESSOR_STATUS:
            case ERROR_MISSING_PROCESSOR_SESSION:
            case ERROR_INVALID_PROCESSOR_SESSION:
            case ERROR_INVALID_PROCESSOR_NONCE:
            case ERROR_PROCESSOR_CONNECTION_ERROR:
            case ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED:
            case ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED:
            case ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED:
            case ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS:
            case ERROR_PROCESSOR_INVALID_CONFIGURATION:
            case ERROR_PROCESSOR_MALFORMED_REQUEST:
            case ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS:
            case ERROR_PROCESSOR_CONNECTION_NO_RESPONSE:
            case ERROR_TERMINAL_ERROR:
            case ERROR_TERMINAL_TIMEOUT:
                error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Terminal timed out");
                break;

            // Low battery gets its own error type, so callers can tell it apart from other
            // terminal errors.
            case ERROR_TERMINAL_BATTERY_LOW:
                error = new DefaultMposError(ErrorType.ACCESSORY_BATTERY_LOW, "Accessory battery is critically low");
                break;
            case ERROR_SERVER_INVALID_RESPONSE:
                error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Server returned an invalid response");
                break;

            case ERROR_SERVER_UNAVAILABLE:
                error = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Server unavailable");
                break;

            // Shares the SERVER_INVALID_RESPONSE type with the case above but keeps a distinct
            // message, so the two stay distinguishable only by text.
            case ERROR_SERVER_MALFORMED_REQUEST:
                error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Server reported a malformed request");
                break;

            // Server-side transaction validation codes, manual review and persistence failures all
            // collapse to a generic TRANSACTION_ERROR.
            case ERROR_SERVER_INVALID_TRANSACTION_TYPE:
            case ERROR_SERVER_INVALID_TRANSACTION_STATUS:
            case ERROR_SERVER_INVALID_REFUND_AMOUNT:
            case ERROR_SERVER_INVALID_TRANSACTION:
            case ERROR_TRANSACTION_PENDING_MANUAL_REVIEW:
            case ERROR_TRANSACTION_UNABLE_TO_PERSIST:
                error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Transaction error");
                break;

            // Session and server timeouts are reported alike, with the SERVER_TIMEOUT type.
            case ERROR_SESSION_TIMEOUT:
            case ERROR_SERVER_TIMEOUT:
                error = new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Server/Session timed out");
                break;

            case ERROR_SERVER_AUTHENTICATION_FAILED:
                error = new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Server authentication failed");
                break;

            case ERROR_SERVER_PINNING_FAILED:
                error = new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "Server pinning failed");
                break;

            // Both accessory codes map to the generic SERVER_ERROR type.
            case ERROR_SERVER_ACCESSORY_DEACTIVATED:
            case ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT:
                error = new DefaultMposError(ErrorType.SERVER_ERROR, "Server indicated accessory error");
                break;
            // A transaction flagged as wrongly approved offline is reported as a transaction
            // error, and createStatusForStatusDetailsCode gives it ERROR status.
            case ERROR_APPROVED_OFFLINE:
                error = new DefaultMposError(ErrorType.TRANSACTION_ERROR, "Transaction was incorrectly approved offline");
                break;
            // Any code not listed above yields no error. This matches the UNKNOWN status the
            // status table gives such codes.
            default:
                error = null;
        }

        return error;
    }

    /**
     * The helper turns the string into an enum. Then APPROVED and PENDING_WAITING_FOR_EXECUTION
     * are folded into ACCEPTED_WAITING_FOR_SUBMISSION, and every other code passes through
     * unchanged. Example: the helper returns APPROVED, this returns
     * ACCEPTED_WAITING_FOR_SUBMISSION, and the status table maps that to ACCEPTED with no error.
     * The same folding applies to refunds, since both paths use this method.
     */
    private TransactionStatusDetailsCodes createStatusDetailsCodeFromString(String statusDetailsCodeString) {
        TransactionStatusDetailsCodes statusDetailsCode = dtoConversionHelper.createTransactionStatusDetailsCodesFromString(statusDetailsCodeString);
        switch (statusDetailsCode) {
            case APPROVED:
            case PENDING_WAITING_FOR_EXECUTION: // Offline transactions are reported as ACCEPTED_WAITING_FOR_SUBMISSION
            case ACCEPTED_WAITING_FOR_SUBMISSION:
                statusDetailsCode = TransactionStatusDetailsCodes.ACCEPTED_WAITING_FOR_SUBMISSION;
                break;
        }

        return statusDetailsCode;
    }

    /**
     * Builds fresh status details from a stored DTO. The code is normalised as above, while
     * description and developer description are copied verbatim. Used for the transaction and for
     * each refund.
     */
    private DefaultTransactionStatusDetails createStatusDetailsFromDto(BackendStatusDetailsDTO statusDetailsDTO) {
        DefaultTransactionStatusDetails statusDetails = new DefaultTransactionStatusDetails();
        statusDetails.setCode(createStatusDetailsCodeFromString(statusDetailsDTO.getCode()));
        statusDetails.setDescription(statusDetailsDTO.getDescription());
        statusDetails.setDeveloperDescription(statusDetailsDTO.getDeveloperDescription());
        return statusDetails;
    }

    /**
     * Determines the {@link TransactionStatus} based on the {@link TransactionStatusDetailsCodes}.
     */
    private TransactionStatus createStatusForStatusDetailsCode(TransactionStatusDetailsCodes statusDetailsCode) {
        // Set in every branch, including default, so a status is always returned.
        TransactionStatus status;

        switch (statusDetailsCode) {
            // PENDING_AWAITING_FINALIZATION also counts as ACCEPTED, alongside the approved and
            // pending-execution codes. Those two codes never reach here from a stored DTO, because
            // createStatusDetailsCodeFromString folds them into ACCEPTED_WAITING_FOR_SUBMISSION
            // first.
            case APPROVED:
            case PENDING_WAITING_FOR_EXECUTION:
            case ACCEPTED_WAITING_FOR_SUBMISSION:
            case PENDING_AWAITING_FINALIZATION:
                status = TransactionStatus.ACCEPTED;
                break;

            // ERROR status here does not imply an error object. NONE, the INITIALIZED codes and
            // PENDING_WAITING_FOR_PROCESSOR land in this group, yet
            // createErrorForStatusDetailsCode returns null for them.
            case NONE:
            case INITIALIZED_AT_SERVER:
            case INITIALIZED_AT_PROCESSOR:
            case INITIALIZED_WITH_REPLACEMENT:
            case PENDING_WAITING_FOR_PROCESSOR:
            case ERROR_INVALID_PROCESSOR_FORMAT:
            case ERROR_INVALID_PROCESSOR_STATUS:
            case ERROR_MISSING_PROCESSOR_SESSION:
            case ERROR_INVALID_PROCESSOR_SESSION:
            case ERROR_INVALID_PROCESSOR_NONCE:
            case ERROR_PROCESSOR_CONNECTION_ERROR:
            case ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_UNRESOLVED:
            case ERROR_PROCESSOR_FAILED_INCONSISTENT_STATE_RESOLVED:
            case ERROR_PROCESSOR_PAYMENT_DETAILS_EXTRACTION_FAILED:
            case ERROR_PROCESSOR_INVALID_PAYMENT_DETAILS:
            case ERROR_PROCESSOR_INVALID_CONFIGURATION:
            case ERROR_PROCESSOR_MALFORMED_REQUEST:
            case ERROR_PROCESSOR_TRANSACTION_ALREADY_IN_PROGRESS:
            case ERROR_PROCESSOR_CONNECTION_NO_RESPONSE:
            case ERROR_TERMINAL_ERROR:
            case ERROR_TERMINAL_TIMEOUT:
            case ERROR_TERMINAL_BATTERY_LOW:
            case ERROR_SERVER_INVALID_RESPONSE:
            case ERROR_SERVER_UNAVAILABLE:
            case ERROR_SERVER_MALFORMED_REQUEST:
            case ERROR_SERVER_INVALID_TRANSACTION_TYPE:
            case ERROR_SERVER_INVALID_TRANSACTION_STATUS:
            case ERROR_SERVER_INVALID_REFUND_AMOUNT:
            case ERROR_SERVER_INVALID_TRANSACTION:
            case ERROR_TRANSACTION_PENDING_MANUAL_REVIEW:
            case ERROR_TRANSACTION_UNABLE_TO_PERSIST:
            case ERROR_SESSION_TIMEOUT:
            case ERROR_SERVER_TIMEOUT:
            case ERROR_SERVER_AUTHENTICATION_FAILED:
            case ERROR_SERVER_PINNING_FAILED:
            case ERROR_SERVER_ACCESSORY_DEACTIVATED:
            case ERROR_SERVER_ACCESSORY_NOT_ASSIGNED_TO_MERCHANT:
            case ERROR_APPROVED_OFFLINE:
                status = TransactionStatus.ERROR;
                break;

            // Every DECLINED code maps to DECLINED. These codes also get no error object, so the
            // decline reason travels only in the status details code and description.
            case DECLINED_CARD_OR_TERMINAL_DECLINED:
            case DECLINED_PROCESSOR:
            case DECLINED_INVALID_TERMINAL_SOFTWARE:
            case DECLINED_INVALID_TERMINAL_CONFIGURATION:
            case DECLINED_INVALID_TERMINAL:
            case DECLINED_INVALID_SESSION_EXPIRED:
            case DECLINED_PIN_WRONG:
            case DECLINED_PIN_WRONG_TOO_OFTEN:
            case DECLINED_CARD_EXPIRED:
            case DECLINED_CARD_INVALID_SCHEME:
            case DECLINED_CARD_INVALID_PAN:
            case DECLINED_CARD_STOLEN:
            case DECLINED_CARD_USE_ORIGINAL:
            case DECLINED_PROCESSOR_EXCEEDS_WITHDRAWAL_COUNT_LIMIT:
            case DECLINED_PROCESSOR_INCONSISTENT_STATE:
            case DECLINED_PROCESSOR_UNCAPTURED_CHARGES_NOT_SUPPORTED:
            case DECLINED_MALFORMED_REQUEST:
            case DECLINED_MANIPULATION_SUSPECTED:
            case DECLINED_CARD_BLOCKED:
            case DECLINED_INSUFFICIENT_FUNDS:
            case DECLINED_TRANSACTION_FREQUENCY_EXCEEDED:
            case DECLINED_CARD_LOST:
            case DECLINED_INVALID_SCHEME:
            case DECLINED_INVALID_AMOUNT:
            case DECLINED_INVALID_CONFIGURATION:
            case DECLINED_DUPLICATE_TRANSACTION:
            case DECLINED_INVALID_WORKFLOW:
            case DECLINED_PROCESSOR_CARD_EXPIRED:
            case DECLINED_PROCESSOR_REFUND_NOT_POSSIBLE:
            case DECLINED_PROCESSOR_TEMPORARILY_BLACKLISTED:
            case DECLINED_AMOUNT_EXCEEDS_LIMIT:
                status = TransactionStatus.DECLINED;
                break;

            // Shopper, merchant and card-presentation timeouts all become ABORTED.
            case ABORTED_SHOPPER_REMOVED_CARD:
            case ABORTED_SHOPPER_ABORTED:
            case ABORTED_MERCHANT_ABORTED:
            case ABORTED_PRESENT_CARD_TIMED_OUT:
                status = TransactionStatus.ABORTED;
                break;

            // Codes outside all the groups above fall back to UNKNOWN rather than failing.
            default:
                status = TransactionStatus.UNKNOWN;
        }

        return status;
    }

    /**
     * Returns milliseconds since the epoch from the shared DateFormat. On a ParseException it logs
     * and returns 0, so the created timestamp is set to 0 instead of the conversion aborting.
     */
    private long createTimestampFromIso8601DateFormat(String iso8601DateString) {
        long timestamp;

        try {
            timestamp = iso8601DateFormat.parse(iso8601DateString).getTime();
        } catch (ParseException e) {
            Log.e(TAG, "Cannot convert iso8601 formatted date to timestamp");
            timestamp = 0;
        }

        return timestamp;
    }

    /**
     * Returns at once when sensitive card data is excluded, so no signature is restored at all. It
     * reads the customer verification from the payment details, so populateCardPresentData must
     * have run first to set it.
     */
    private void populateAttachmentData(DefaultTransaction transaction, BackendOfflineAttachmentsDTO attachments, boolean includeCardData) {
        if (!includeCardData) return;

        DefaultPaymentDetails details = (DefaultPaymentDetails)transaction.getPaymentDetails();

        // A signature is restored only when the verification method demands one and the DTO
        // actually holds a signature. The type and the data are each optional and are applied
        // independently.
        if (details.getCustomerVerificationDetailed().requiresSignature()) {
            PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper(details);

            BackendOfflineSignatureDTO signatureDTO = attachments.getSignature();
            if (signatureDTO != null) {
                if (signatureDTO.getType() != null) {
                    // Enum valueOf throws IllegalArgumentException when the stored name matches no
                    // SignatureType constant.
                    signatureWrapper.setType(PaymentDetailsSignatureWrapper.SignatureType.valueOf(signatureDTO.getType()));
                }

                if (signatureDTO.getData() != null) {
                    // The stored signature is Base64 text; NO_WRAP decodes it back into the raw
                    // signature bytes held by the wrapper.
                    signatureWrapper.setSignature(Base64.decode(signatureDTO.getData(), Base64.NO_WRAP));
                }
            }
        }
    }

    /**
     * Reader data is always restored. Payment details are always given scheme, source and
     * verification, and card-specific fields are added only when includeCardData is true.
     */
    private void populateCardPresentData(DefaultTransaction transaction, BackendExecuteTransactionCardPresentDTO offlineDTO, boolean includeCardData) {
        DefaultPaymentDetails details = (DefaultPaymentDetails)transaction.getPaymentDetails();

        populateReaderData(transaction, offlineDTO.getReader());
        populatePaymentDetailsData(details, offlineDTO, includeCardData);
    }

    /**
     * Copies the masked account number and masked track 2 every time. PIN data and SRED data, each
     * with its KSN, are copied only when the DTO holds them.
     */
    private void populateIccInformation(DefaultPaymentDetails details, BackendExecuteTransactionCardPresentDTO offlineDTO) {
        PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(details);

        IccInformation iccInformation = new IccInformation();
        iccInformation.setMaskedAccountNumber(offlineDTO.getMaskedAccountNumber());
        iccInformation.setMaskedTrack2(offlineDTO.getMaskedTrack2());

        if (offlineDTO.getPin() != null) {
            iccInformation.setPinData(offlineDTO.getPin().getData());
            iccInformation.setPinKSN(offlineDTO.getPin().getKsn());
        }

        if (offlineDTO.getSred() != null) {
            iccInformation.setSredData(offlineDTO.getSred().getData());
            iccInformation.setSredKSN(offlineDTO.getSred().getKsn());
        }

        // The ICC information is attached before the early return below. An ICC payment without
        // stored iccData therefore still carries masked and PIN/SRED fields, just no TLV data.
        iccWrapper.setIccInformation(iccInformation);

        // parsing hex string back into TLV objects
        if (offlineDTO.getIccData() == null) return;

        // ARQC, TC and AAC are each optional and decoded independently; a missing one leaves that
        // slot unset.
        if (offlineDTO.getIccData().getArqc() != null) {
            iccWrapper.setDataArqc(tlvObjectsFromHexString(offlineDTO.getIccData().getArqc()));
        }

        if (offlineDTO.getIccData().getTc() != null) {
            iccWrapper.setDataTc(tlvObjectsFromHexString(offlineDTO.getIccData().getTc()));
        }

        if (offlineDTO.getIccData().getAac() != null) {
            iccWrapper.setDataAac(tlvObjectsFromHexString(offlineDTO.getIccData().getAac()));
        }
    }

    /**
     * Mirrors populateIccInformation without any TLV data. It also sets the scheme name from the
     * helper's scheme enum constant name.
     */
    private void populateMagstripeInformation(DefaultPaymentDetails details, BackendExecuteTransactionCardPresentDTO offlineDTO) {
        PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(details);
        magstripeWrapper.setSchemeName(dtoConversionHelper.createPaymentDetailsSchemeFromString(offlineDTO.getPaymentScheme()).name());

        MagstripeInformation magstripeInformation = new MagstripeInformation();
        magstripeInformation.setMaskedAccountNumber(offlineDTO.getMaskedAccountNumber());
        magstripeInformation.setMaskedTrack2(offlineDTO.getMaskedTrack2());

        if (offlineDTO.getPin() != null) {
            magstripeInformation.setPinData(offlineDTO.getPin().getData());
            magstripeInformation.setPinKSN(offlineDTO.getPin().getKsn());
        }

        if (offlineDTO.getSred() != null) {
            magstripeInformation.setSredData(offlineDTO.getSred().getData());
            magstripeInformation.setSredKSN(offlineDTO.getSred().getKsn());
        }

        magstripeWrapper.setMagstripeInformation(magstripeInformation);
    }

    private PaymentDetails populatePaymentDetailsData(DefaultPaymentDetails details, BackendExecuteTransactionCardPresentDTO offlineDTO, boolean includeCardData) {
        // We usually only have one combined "verification method" state in our DTO, but we internally always need a detailed customer verification object
        details.setCustomerVerificationDetailed(dtoConversionHelper.createCustomerVerificationDetailedFromDTOString(offlineDTO.getVerificationMethod()));
        // Scheme and source are set whatever the includeCardData flag says. Even a transaction
        // rebuilt without card data still reports its scheme and entry mode.
        details.setScheme(dtoConversionHelper.createPaymentDetailsSchemeFromString(offlineDTO.getPaymentScheme()));
        details.setSource(dtoConversionHelper.createPaymentDetailsSourceFromString(offlineDTO.getMode()));

        if (includeCardData) {
            if (details.getSource() != null) {
                // A null source skips card data entirely. NFC_MAGSTRIPE is routed to the ICC
                // wrapper together with ICC and NFC_ICC. Any other source fills no card-specific
                // fields.
                switch (details.getSource()) {
                    case ICC:
                    case NFC_ICC:
                    case NFC_MAGSTRIPE:
                        populateIccInformation(details, offlineDTO);
                        break;
                    case MAGNETIC_STRIPE:
                    case MAGNETIC_STRIPE_FALLBACK:
                        populateMagstripeInformation(details, offlineDTO);
                        break;
                }
            }
        }

        return details;
    }

    /**
     * Copies the reader type, via the helper, and the serial number. It relies on the transaction
     * already holding accessory details of type DefaultAccessoryDetails; otherwise the cast throws
     * ClassCastException.
     */
    private void populateReaderData(DefaultTransaction transaction, BackendExecuteTransactionReaderDataDTO readerData) {
        DefaultAccessoryDetails accessoryDetails = (DefaultAccessoryDetails)transaction.getAccessoryDetails();

        accessoryDetails.setAccessoryType(dtoConversionHelper.createAccessoryTypeFromString(readerData.getType()));
        accessoryDetails.setSerialNumber(readerData.getSerialNumber());
    }

    private void populateRefundData(DefaultTransaction transaction, List<BackendOfflineRefundTransactionDTO> refundTransactions) {
        DefaultRefundDetails refundDetails = (DefaultRefundDetails)transaction.getRefundDetails();

        // A null or empty list means no offline refunds. The status becomes REFUNDABLE_FULL_ONLY
        // and no refund list is set.
        if (refundTransactions == null || refundTransactions.size() == 0) {
            refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDABLE_FULL_ONLY);
            return;
        }

        // At least one offline refund exists, so the transaction is marked as refunded
        refundDetails.setRefundDetailsStatus(RefundDetailsStatus.REFUNDED);

        // Example: two stored refund DTOs give status REFUNDED and a list of two
        // RefundTransactions, in the stored order.
        List<RefundTransaction> dtoRefundTransactions = new ArrayList<>();

        for (BackendOfflineRefundTransactionDTO offlineRefundDTO : refundTransactions) {
            RefundTransaction refundTx = refundTransactionFromOfflineRefundTransaction(offlineRefundDTO);
            dtoRefundTransactions.add(refundTx);
        }

        refundDetails.setRefundTransactions(dtoRefundTransactions);
    }

    /**
     * The status details must be stored first, because the status is then read back from their
     * code, after folding. Example: a stored code that the helper maps to
     * PENDING_WAITING_FOR_EXECUTION becomes ACCEPTED_WAITING_FOR_SUBMISSION and status ACCEPTED.
     */
    private void populateStatusDetailsData(DefaultTransaction transaction, BackendStatusDetailsDTO statusDetailsDTO) {
        transaction.setStatusDetails(createStatusDetailsFromDto(statusDetailsDTO));
        transaction.setStatus(createStatusForStatusDetailsCode(transaction.getStatusDetails().getCode()));
    }

    /**
     * Subject, custom identifier and statement descriptor are copied as stored. The nested details
     * object is dereferenced for application fee, metadata and included tip, so the parameters DTO
     * must carry it.
     */
    private void populateTransactionParametersData(DefaultTransaction transaction, BackendTransactionParametersDTO parametersDTO) {
        transaction.setSubject(parametersDTO.getSubject());
        transaction.setCustomIdentifier(parametersDTO.getCustomIdentifier());
        transaction.setStatementDescriptor(parametersDTO.getStatementDescriptor());

        DefaultTransactionDetails details = (DefaultTransactionDetails)transaction.getDetails();
        details.setApplicationFee(parametersDTO.getDetails().getApplicationFee());
        details.setMetadata(parametersDTO.getDetails().getMetadata());
        details.setIncludedTipAmount(parametersDTO.getDetails().getIncludedTipAmount());
        details.setTipAdjustStatus(TipAdjustStatus.NOT_ADJUSTABLE); // Offline transactions are not tip adjustable
    }

    /**
     * Each offline refund is rebuilt as type REFUND with code REFUND_BEFORE_CLEARING. Its status
     * details are set before its status, because the status is derived from the stored code. A
     * created string that cannot be parsed leaves the timestamp at 0.
     */
    private RefundTransaction refundTransactionFromOfflineRefundTransaction(BackendOfflineRefundTransactionDTO offlineRefundTx) {
        DefaultRefundTransaction refundTx = new DefaultRefundTransaction();

        refundTx.setAmount(offlineRefundTx.getAmount());
        refundTx.setCurrency(Currency.valueOf(offlineRefundTx.getCurrency()));
        refundTx.setIdentifier(offlineRefundTx.getIdentifier());
        refundTx.setType(TransactionType.REFUND);
        refundTx.setStatusDetails(createStatusDetailsFromDto(offlineRefundTx.getStatusDetails()));
        refundTx.setCreatedTimestamp(createTimestampFromIso8601DateFormat(offlineRefundTx.getCreated()));
        refundTx.setStatus(createStatusForStatusDetailsCode(refundTx.getStatusDetails().getCode()));
        refundTx.setCode(RefundTransactionCode.REFUND_BEFORE_CLEARING);

        return refundTx;
    }

    /**
     * Decodes the stored hex string into bytes, then splits the bytes into a flat array of TLV
     * objects for the ICC wrapper.
     */
    private TlvObject[] tlvObjectsFromHexString(String hexString) {
        return TLVHelper.deserializeFlatTlvObjects(ByteHelper.fromHexString(hexString));
    }

    /**
     * Builds the complete transaction in a fixed order. Status details come before the error,
     * which reads their code. Card-present data comes before attachments, which read the
     * verification method set there. When includeSensitiveCardData is false, only card-specific
     * fields and the signature are left out.
     */
    public Transaction createTransaction(LocalOfflineTransactionDTO offlineTransactionDTO, boolean includeSensitiveCardData) {
        BigDecimal amount = offlineTransactionDTO.getParameters().getAmount();
        Currency currency = Currency.valueOf(offlineTransactionDTO.getParameters().getCurrency());
        TransactionType type = dtoConversionHelper.createTransactionTypeFromString(offlineTransactionDTO.getParameters().getType());

        DefaultTransaction transaction = new DefaultTransaction(amount, currency, type);

        transaction.setConfigurationToken(offlineTransactionDTO.getConfiguration());
        transaction.setIdentifier(offlineTransactionDTO.getIdentifier());
        // Falls back to 0 when the stored created string cannot be parsed.
        transaction.setCreatedTimestamp(createTimestampFromIso8601DateFormat(offlineTransactionDTO.getCreated()));

        populateTransactionParametersData(transaction, offlineTransactionDTO.getParameters());
        // Sets both status details and status. Everything below that reads getStatusDetails
        // depends on this step.
        populateStatusDetailsData(transaction, offlineTransactionDTO.getStatusDetails());
        populateCardPresentData(transaction, offlineTransactionDTO.getCardPresent(), includeSensitiveCardData);
        populateAttachmentData(transaction, offlineTransactionDTO.getAttachments(), includeSensitiveCardData);
        populateRefundData(transaction, offlineTransactionDTO.getRefundTransactions());
        // The error follows from the normalised code. Example: ERROR_SERVER_TIMEOUT gives status
        // ERROR and a SERVER_TIMEOUT error, while a stored APPROVED gives status ACCEPTED and a
        // null error.
        transaction.setError(createErrorForStatusDetailsCode(transaction.getStatusDetails().getCode()));
        // Every transaction rebuilt here is auto-captured, in OFFLINE mode and already ENDED,
        // whatever its status.
        transaction.setAutoCapture(true);
        transaction.setMode(TransactionMode.OFFLINE);
        transaction.setState(TransactionState.ENDED);

        // Receipt details are built entirely by the helper from the stored receipt DTO.
        transaction.setReceiptDetails(dtoConversionHelper.createReceiptDetailsFromDTO(offlineTransactionDTO.getReceiptDetails()));

        return transaction;
    }
}
