/*
 * Converts a batch submission response into SubmittedTransaction objects.
 * createSubmittedTransactionsFromDTO walks the response's transactions in order. Each one gets
 * status details from DTOConversionHelper and optional refund details, which in turn hold refund
 * transactions with their own status details. Missing refund details become null, while a missing
 * or empty refund transaction list becomes an empty list.
 */
package io.mpos.shared.offline;

import io.mpos.shared.processors.payworks.services.offline.dto.BackendBatchSubmissionResponseDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendSubmittedTransactionDTO;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendRefundDetailsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendRefundTransactionDTO;
import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundTransaction;
import io.mpos.shared.transactions.offline.DefaultSubmittedTransaction;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.offline.SubmittedRefundDetails;
import io.mpos.transactions.offline.SubmittedRefundTransaction;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.ArrayList;
import java.util.List;

public class SubmittedTransactionConverter {

    /**
     * Helper that converts status DTOs and refund status strings; it is set once in the
     * constructor.
     */
    private final DTOConversionHelper dtoConversionHelper;

    public SubmittedTransactionConverter(DTOConversionHelper dtoConversionHelper) {
        this.dtoConversionHelper = dtoConversionHelper;
    }

    /**
     * A null DTO yields null refund details. Otherwise the status string is mapped through the
     * helper and the refund transactions are converted, giving an empty list when none are
     * present.
     */
    private SubmittedRefundDetails createSubmittedRefundDetailsFromDTO(BackendRefundDetailsDTO dto) {
        if (dto == null) {
            return null;
        }

        RefundDetailsStatus refundStatus = dtoConversionHelper.createRefundDetailsStatusFromString(dto.getStatus());
        List<SubmittedRefundTransaction> refundTransactions = createSubmittedRefundTransactionsFromDTO(dto.getRefundTransactions());

        return new DefaultSubmittedRefundDetails(refundStatus, refundTransactions);
    }

    /**
     * dto must be non-null; elements of the refund list are not null-checked.
     */
    private SubmittedRefundTransaction createSubmittedRefundTransactionFromDTO(BackendRefundTransactionDTO dto) {
        DefaultTransactionStatusDetails statusDetails = dtoConversionHelper.createTransactionStatusDetailsFromDTO(dto.getStatusDetails());

        return new DefaultSubmittedRefundTransaction(dto.getIdentifier(), statusDetails);
    }

    /**
     * Both null and empty input give a fresh empty list, so refund details never hold a null
     * transaction list.
     */
    private List<SubmittedRefundTransaction> createSubmittedRefundTransactionsFromDTO(List<BackendRefundTransactionDTO> dtos) {
        if (dtos == null || dtos.isEmpty()) {
            return new ArrayList<>();
        }

        List<SubmittedRefundTransaction> submittedRefundTransactions = new ArrayList<>();
        for (BackendRefundTransactionDTO dto : dtos) {
            SubmittedRefundTransaction submittedRefundTransaction = createSubmittedRefundTransactionFromDTO(dto);
            submittedRefundTransactions.add(submittedRefundTransaction);
        }
        return submittedRefundTransactions;
    }

    /**
     * dto must be non-null. The refund details may come back null when the DTO has none.
     */
    private SubmittedTransaction createSubmittedTransactionFromDTO(BackendSubmittedTransactionDTO dto) {
        DefaultTransactionStatusDetails statusDetails = dtoConversionHelper.createTransactionStatusDetailsFromDTO(dto.getStatusDetails());
        SubmittedRefundDetails refundDetails = createSubmittedRefundDetailsFromDTO(dto.getRefundDetails());

        return new DefaultSubmittedTransaction(dto.getIdentifier(), statusDetails, refundDetails);
    }

    /**
     * dto, its data and its transaction list must all be non-null or a NullPointerException is
     * thrown. Output keeps input order one to one, so three submitted DTOs give three results, and
     * an empty list gives an empty result.
     */
    public List<SubmittedTransaction> createSubmittedTransactionsFromDTO(BackendBatchSubmissionResponseDTO dto) {
        List<SubmittedTransaction> responseTransactions = new ArrayList<>();
        for (BackendSubmittedTransactionDTO submittedTransactionDTO : dto.getData().getTransactions()) {
            SubmittedTransaction submittedTransaction = createSubmittedTransactionFromDTO(submittedTransactionDTO);
            responseTransactions.add(submittedTransaction);
        }
        return responseTransactions;
    }
}
