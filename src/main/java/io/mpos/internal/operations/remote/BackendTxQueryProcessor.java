/*
 * Serves transaction queries: a page of transactions matching a filter, a single transaction's
 * details, and sending a customer receipt to an email address. Each call builds one backend
 * request from the stored device information, URLs and provider options, then executes it. Each
 * callback converts the response with a shared DTOConversionHelper and reports back together with
 * the call's own inputs, so the caller can match results to requests. The listener must be
 * non-null, because no callback checks it.
 */
package io.mpos.internal.operations.remote;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest2;
import io.mpos.backend.transactions.ReceiptSendRequest;
import io.mpos.backend.transactions.TransactionDetailsRequest;
import io.mpos.backend.transactions.TransactionListRequest;
import io.mpos.errors.MposError;
import io.mpos.operations.ProviderUrls;
import io.mpos.operations.TransactionFilterOperations;
import io.mpos.operations.listeners.FilterListener;
import io.mpos.operations.listeners.ReceiptListener;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionListResponseDTO;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;
import java.util.Locale;

public class BackendTxQueryProcessor extends TransactionFilterOperations {

    /**
     * The four fields are assigned only in the constructor and read by every request built below.
     */
    private ProviderOptions providerOptions;
    private ProviderUrls connector;
    private DTOConversionHelper conversionHelper;
    private DeviceInformation deviceInformation;

    public BackendTxQueryProcessor(DeviceInformation deviceInformation, ProviderUrls connector, Provider provider, ProviderOptions providerOptions) {
        super(provider);
        this.providerOptions = providerOptions;
        this.connector = connector;
        this.conversionHelper = new DTOConversionHelper();
        this.deviceInformation = deviceInformation;
    }

    @Override
    public void fetchTransactions(final FilterParameters filterParameters, final boolean includeReceipts, final int offset, final int limit, final Locale locale, final FilterListener listener) {
        Log.t("PayworksTxQueryProcessor", "queryTransactions");
        BackendCallback<BackendTransactionListResponseDTO> callback = new BackendCallback<BackendTransactionListResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionListResponseDTO responseDTO) {
                // The embedded section is passed along with the list so the converter can attach
                // related data to each transaction.
                List<Transaction> transactions = conversionHelper.createTransactionListFromBackendTransactionListDTO(responseDTO.getData(),
                        responseDTO.getEmbedded());

                listener.success(filterParameters, includeReceipts, offset, limit, transactions);
            }

            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(filterParameters, includeReceipts, offset, limit, error);
            }
        };

        TransactionListRequest request = new TransactionListRequest(deviceInformation, connector, locale, providerOptions.getProviderMode(),
                providerOptions, filterParameters, includeReceipts, offset, limit, callback);
        request.execute();
    }

    @Override
    public void fetchReceipt(final String transactionIdentifier, String emailAddress, final Locale locale, final ReceiptListener listener) {
        Log.t("PayworksTxQueryProcessor", "sendCustomerReceiptForTransaction");
        BackendCallback callback = new BackendCallback<BackendDataStatusResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest, BackendDataStatusResponseDTO responseDTO) {
                listener.success(transactionIdentifier);
            }

            @Override
            public void onError(BackendRequest2 backendRequest, MposError error) {
                listener.failure(transactionIdentifier, error);
            }
        };
        ReceiptSendRequest request = new ReceiptSendRequest(deviceInformation, connector, providerOptions.getProviderMode(), providerOptions,
                transactionIdentifier, emailAddress, locale, callback);
        request.execute();
    }

    @Override
    public void fetchTransactionDetails(final String transactionIdentifier, final Locale locale, final TransactionIdListener listener) {
        Log.t("PayworksTxQueryProcessor", "lookupTransaction");

        BackendCallback<BackendTransactionInBodyServicesResponseDTO> callback = new BackendCallback<BackendTransactionInBodyServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest, BackendTransactionInBodyServicesResponseDTO backendExecuteTransactionResponseDTO) {
                Transaction transaction = conversionHelper.createTransactionFromBackendTransactionDTO(backendExecuteTransactionResponseDTO.getData(),
                        backendExecuteTransactionResponseDTO.getEmbedded());
                // The access token argument is always null here, unlike fetchTransactionById,
                // which takes its token from the embedded section.
                listener.success(transactionIdentifier, transaction, null);
            }

            @Override
            public void onError(BackendRequest2 backendRequest, MposError error) {
                listener.failure(transactionIdentifier, error);
            }
        };

        TransactionDetailsRequest request = new TransactionDetailsRequest(deviceInformation, connector, locale,
                providerOptions.getProviderMode(), providerOptions, transactionIdentifier, callback);
        request.execute();
    }

}
