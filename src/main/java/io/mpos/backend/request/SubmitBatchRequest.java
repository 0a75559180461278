/*
 * Uploads a batch of stored transactions for the merchant with a PUT to the merchant's
 * transactionBatches path. The constructor only keeps the batch identifier, the transaction list
 * and the date format. execute converts them into the batch submission DTO at send time, so
 * changes made to the list between construction and execute are included in the upload.
 */
package io.mpos.backend.request;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.offline.TransactionToOfflineTransactionDtoConverter;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendBatchSubmissionRequestDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendBatchSubmissionResponseDTO;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.transactions.Transaction;

import java.text.DateFormat;
import java.util.List;

public class SubmitBatchRequest extends BackendRequest {
    private final String batchIdentifier;
    private final List<Transaction> transactions;
    /**
     * Handed to the converter in execute; it is the only formatting setting the conversion
     * receives from this class.
     */
    private final DateFormat dateFormat;

    public SubmitBatchRequest(String batchIdentifier, List<Transaction> transactions, DateFormat dateFormat, DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderOptions providerOptions, BackendCallback callback) {
        super(deviceInformation, providerUrls, callback, providerOptions.getProviderMode(), providerOptions);
        this.batchIdentifier = batchIdentifier;
        this.transactions = transactions;
        this.dateFormat = dateFormat;
        this.path = "merchants/" + providerOptions.getMerchantIdentifier() + "/transactionBatches";
    }

    @Override
    public void execute() {
        TransactionToOfflineTransactionDtoConverter converter = new TransactionToOfflineTransactionDtoConverter(new DTOConversionHelper(), dateFormat);
        BackendBatchSubmissionRequestDTO payload = converter.createBatchSubmissionRequestDTO(batchIdentifier, transactions);
        // Uses PUT instead of the POST used elsewhere in this package, and parses the reply as a
        // batch submission response.
        put(getUrl(), payload, BackendBatchSubmissionResponseDTO.class);
    }
}
