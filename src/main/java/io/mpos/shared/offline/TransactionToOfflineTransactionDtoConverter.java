/*
 * Converts SDK transactions into DTOs for offline storage and for batch submission to the backend.
 * createBatchSubmissionRequestDTO wraps a batch identifier around one backend offline DTO per
 * transaction, while createLocalOfflineTransactionDTO builds the same shape plus receipt details
 * for local storage. Both paths use the same private builders: card-present data from the injected
 * helper, with the transaction's configuration token copied onto the reader, then a signature
 * attachment, a status code, parameters, a refund list and a formatted creation time. The helper
 * and the date format are the only shared state, and each transaction passed in is cast to
 * DefaultTransaction.
 */
package io.mpos.shared.offline;

import android.util.Base64;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.shared.offline.dto.LocalOfflineTransactionDTO;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsSignatureWrapper;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendBatchSubmissionRequestDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineAttachmentsDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineRefundTransactionDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineSignatureDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineTransactionDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendTransactionParametersDTO;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionCardPresentDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendStatusDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionDetailsDTO;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionDetails;
import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransactionToOfflineTransactionDtoConverter {

    private final DTOConversionHelper dtoConversionHelper;
    /**
     * Formats every creation time this converter emits, both for parent transactions and for their
     * refunds.
     */
    private final DateFormat iso8601DateFormat;

    public TransactionToOfflineTransactionDtoConverter(DTOConversionHelper dtoConversionHelper, DateFormat iso8601DateFormat) {
        this.dtoConversionHelper = dtoConversionHelper;
        this.iso8601DateFormat = iso8601DateFormat;
    }

    /**
     * Always returns a non-null attachments DTO. A signature is added only when verification is
     * SIGNATURE or PIN_AND_SIGNATURE and the wrapper reports a type other than UNKNOWN; otherwise
     * the DTO stays empty.
     */
    private BackendOfflineAttachmentsDTO createAttachmentsDTO(DefaultTransaction transaction) {
        BackendOfflineAttachmentsDTO outDTO = new BackendOfflineAttachmentsDTO();

        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) transaction.getPaymentDetails();
        // equals is called on the verification value itself, so payment details must carry a
        // non-null verification.
        if (paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.SIGNATURE)
                || paymentDetails.getCustomerVerification().equals(PaymentDetailsCustomerVerification.PIN_AND_SIGNATURE)) {
            PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper(paymentDetails);
            if (signatureWrapper.getType() != PaymentDetailsSignatureWrapper.SignatureType.UNKNOWN) {
                BackendOfflineSignatureDTO signatureDTO = new BackendOfflineSignatureDTO();

                // NO_WRAP keeps the Base64 text on a single line. When the signature bytes are
                // null, the data stays null but the type below is still set.
                signatureDTO.setData(signatureWrapper.getSignature() == null ? null : Base64.encodeToString(signatureWrapper.getSignature(), Base64.NO_WRAP));
                // The type is sent as the enum constant's name.
                signatureDTO.setType(signatureWrapper.getType().name());
                outDTO.setSignature(signatureDTO);
            }
        }

        return outDTO;
    }

    private BackendOfflineTransactionDTO createBackendOfflineTransactionDTO(DefaultTransaction transaction) {
        // Only an exact REFUNDED status counts. This flag decides how
        // ACCEPTED_WAITING_FOR_SUBMISSION is reported for the parent transaction.
        boolean isRefunded = transaction.getRefundDetails().getStatus() == RefundDetailsStatus.REFUNDED;
        BackendOfflineTransactionDTO outDTO = new BackendOfflineTransactionDTO();
        outDTO.setConfiguration(transaction.getConfigurationToken());
        outDTO.setIdentifier(transaction.getIdentifier());
        outDTO.setCardPresent(createExecuteTransactionCardPresentDTO(transaction));
        outDTO.setAttachments(createAttachmentsDTO(transaction));
        outDTO.setStatusDetails(createStatusDetailsDTO(transaction.getStatusDetails(), isRefunded));
        outDTO.setParameters(createTransactionParametersDTO(transaction));
        outDTO.setRefundTransactions(createRefundTransactionsDTO(transaction));
        outDTO.setCreated(createISO8601FormattedDate(transaction.getCreatedTimestamp()));
        return outDTO;
    }

    /**
     * Returns null rather than an empty list for null or empty input, so the batch request then
     * carries no transaction list. Input order is kept.
     */
    private List<BackendOfflineTransactionDTO> createBackendOfflineTransactionsDTO(List<Transaction> transactions) {
        List<BackendOfflineTransactionDTO> out = null;
        if (transactions != null && !transactions.isEmpty()) {
            out = new ArrayList<>();
            for (Transaction transaction : transactions) {
                out.add(createBackendOfflineTransactionDTO((DefaultTransaction) transaction));
            }
        }
        return out;
    }

    /**
     * The helper builds the card-present DTO, and its reader's configuration is then overwritten
     * with this transaction's token. This assumes the helper always returns a reader.
     */
    private BackendExecuteTransactionCardPresentDTO createExecuteTransactionCardPresentDTO(DefaultTransaction transaction) {
        BackendExecuteTransactionCardPresentDTO outDTO = dtoConversionHelper.createExecuteTransactionCardPresentDTO(transaction);
        outDTO.getReader().setConfiguration(transaction.getConfigurationToken());
        return outDTO;
    }

    private String createISO8601FormattedDate(long createdTimestamp) {
        // The timestamp is taken as milliseconds since the epoch. For example, 0 gives 1970-01-01
        // midnight UTC, rendered in whatever time zone the injected format uses.
        Date date = new Date(createdTimestamp);
        return iso8601DateFormat.format(date);
    }

    private BackendOfflineRefundTransactionDTO createRefundTransactionDTO(RefundTransaction refundTransaction) {
        BackendOfflineRefundTransactionDTO outDTO = new BackendOfflineRefundTransactionDTO();
        outDTO.setCurrency(refundTransaction.getCurrency().name());
        outDTO.setAmount(refundTransaction.getAmount());
        outDTO.setIdentifier(refundTransaction.getIdentifier());
        // Refunds always pass true, so a refund still in ACCEPTED_WAITING_FOR_SUBMISSION is
        // reported as APPROVED.
        outDTO.setStatusDetails(createStatusDetailsDTO(refundTransaction.getStatusDetails(), true));
        outDTO.setCreated(createISO8601FormattedDate(refundTransaction.getCreatedTimestamp()));
        return outDTO;
    }

    /**
     * Returns null when the refund details hold no refund list or an empty one.
     */
    private List<BackendOfflineRefundTransactionDTO> createRefundTransactionsDTO(DefaultTransaction transaction) {
        List<RefundTransaction> transactions = transaction.getRefundDetails().getRefundTransactions();
        List<BackendOfflineRefundTransactionDTO> outDTO = null;
        if (transactions != null && !transactions.isEmpty()) {
            outDTO = new ArrayList<>();
            for (RefundTransaction refundTransaction : transactions) {
                outDTO.add(createRefundTransactionDTO(refundTransaction));
            }
        }
        return outDTO;
    }

    /**
     * Only the code is filled in; no other status detail is copied.
     */
    private BackendStatusDetailsDTO createStatusDetailsDTO(TransactionStatusDetails statusDetails, boolean isRefunded) {
        BackendStatusDetailsDTO outDTO = new BackendStatusDetailsDTO();
        outDTO.setCode(createTransactionStatusDetailsCodeString(statusDetails.getCode(), isRefunded));
        return outDTO;
    }

    private BackendTransactionDetailsDTO createTransactionDetailsDTO(TransactionDetails details) {
        BackendTransactionDetailsDTO outDTO = new BackendTransactionDetailsDTO();

        outDTO.setApplicationFee(details.getApplicationFee());
        outDTO.setIncludedTipAmount(details.getIncludedTipAmount());
        outDTO.setMetadata(details.getMetadata());

        return outDTO;
    }

    private BackendTransactionParametersDTO createTransactionParametersDTO(DefaultTransaction transaction) {
        BackendTransactionParametersDTO outDTO = new BackendTransactionParametersDTO();
        outDTO.setAmount(transaction.getAmount());
        outDTO.setCurrency(transaction.getCurrency().name());
        outDTO.setSubject(transaction.getSubject());
        outDTO.setCustomIdentifier(transaction.getCustomIdentifier());
        outDTO.setStatementDescriptor(transaction.getStatementDescriptor());
        // The helper maps the transaction type, and the currency above is sent as its enum name.
        outDTO.setType(dtoConversionHelper.createTransactionTypeString(transaction.getType()));
        outDTO.setDetails(createTransactionDetailsDTO(transaction.getDetails()));
        return outDTO;
    }

    /**
     * For ACCEPTED_WAITING_FOR_SUBMISSION with isRefunded false the result is
     * PENDING_WAITING_FOR_EXECUTION, and with isRefunded true it is APPROVED. Every other code
     * goes to the helper's mapping. A null code throws NullPointerException at the switch.
     */
    private String createTransactionStatusDetailsCodeString(TransactionStatusDetailsCodes code, boolean isRefunded) {
        String dtoCode;
        switch (code) {
            case ACCEPTED_WAITING_FOR_SUBMISSION:
                if (isRefunded) {
                    dtoCode = "APPROVED";
                } else {
                    dtoCode = "PENDING_WAITING_FOR_EXECUTION";
                }
                break;
            default:
                dtoCode = dtoConversionHelper.createTransactionStatusDetailsCodeString(code);
                break;
        }
        return dtoCode;
    }

    /**
     * Public entry for batch upload. The identifier is passed through unchanged, and null or empty
     * transactions leave the list null.
     */
    public BackendBatchSubmissionRequestDTO createBatchSubmissionRequestDTO(String batchIdentifier, List<Transaction> transactions) {
        BackendBatchSubmissionRequestDTO outDTO = new BackendBatchSubmissionRequestDTO();
        outDTO.setIdentifier(batchIdentifier);
        outDTO.setTransactions(createBackendOfflineTransactionsDTO(transactions));
        return outDTO;
    }

    /**
     * Mirrors createBackendOfflineTransactionDTO step for step and adds receipt details from the
     * helper, so a change to one builder usually needs the same change in the other.
     */
    public LocalOfflineTransactionDTO createLocalOfflineTransactionDTO(DefaultTransaction transaction) {
        boolean isRefunded = transaction.getRefundDetails().getStatus() == RefundDetailsStatus.REFUNDED;

        LocalOfflineTransactionDTO outDTO = new LocalOfflineTransactionDTO();
        outDTO.setConfiguration(transaction.getConfigurationToken());
        outDTO.setIdentifier(transaction.getIdentifier());
        outDTO.setCardPresent(createExecuteTransactionCardPresentDTO(transaction));
        outDTO.setAttachments(createAttachmentsDTO(transaction));
        outDTO.setStatusDetails(createStatusDetailsDTO(transaction.getStatusDetails(), isRefunded));
        outDTO.setParameters(createTransactionParametersDTO(transaction));
        outDTO.setRefundTransactions(createRefundTransactionsDTO(transaction));
        outDTO.setCreated(createISO8601FormattedDate(transaction.getCreatedTimestamp()));
        outDTO.setReceiptDetails(dtoConversionHelper.createBackendReceiptDetailsDTO(transaction.getReceiptDetails()));

        return outDTO;
    }

}
