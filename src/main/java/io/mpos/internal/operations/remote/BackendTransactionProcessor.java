/*
 * Turns each TransactionOperations call into one backend request, built from the shared device
 * information, provider URLs and provider options, and then executes it. Every request gets an
 * anonymous callback. On a response, the callback converts the DTO into SDK objects through one
 * DTOConversionHelper and passes them to the caller's listener; on failure, it forwards the
 * MposError. Only createTransaction and fetchTransactionById also write shared state on success.
 * They store the returned whitelist readers in the WhitelistCache, and they set the whitelist
 * accessories and processing options on the configuration. Each method maps to one fixed request
 * type. For example, payTransaction and voidTransaction both send a RefundRequest, tagged "v2" and
 * "v2.1" respectively.
 */
package io.mpos.internal.operations.remote;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest2;
import io.mpos.backend.request.CaptureRequest;
import io.mpos.backend.request.DccLookupRequest;
import io.mpos.backend.request.ExecuteAccountRequest;
import io.mpos.backend.request.ExecuteInternalRouteRequest;
import io.mpos.backend.request.ExecuteRouteRequest;
import io.mpos.backend.request.FinalizeRequest;
import io.mpos.backend.request.RegisterTransactionRequest;
import io.mpos.backend.request.LookupSessionRequest;
import io.mpos.backend.request.OfflineConfigRequest;
import io.mpos.backend.request.RefundRequest;
import io.mpos.backend.request.SendMetricsRequest;
import io.mpos.backend.request.SubmitBatchRequest;
import io.mpos.backend.request.SubmitMetricsRequest;
import io.mpos.backend.request.TipAdjustRequest;
import io.mpos.backend.request.VoidRequest;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.ProviderUrls;
import io.mpos.operations.TransactionOperations;
import io.mpos.operations.listeners.ConfigurationListener;
import io.mpos.operations.listeners.ConfirmationListener;
import io.mpos.operations.listeners.CreateTransactionListener;
import io.mpos.operations.listeners.DccListener;
import io.mpos.operations.listeners.OfflineSubmitListener;
import io.mpos.operations.listeners.PaymentListener;
import io.mpos.operations.listeners.RefundListener;
import io.mpos.operations.listeners.ReverseListener;
import io.mpos.operations.listeners.TransactionCallback;
import io.mpos.operations.listeners.TransactionIdListener;
import io.mpos.operations.listeners.PrepareTransactionListener;
import io.mpos.platform.DeviceInformation;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.offline.ConfigurationDtoToConfigurationConverter;
import io.mpos.shared.offline.SubmittedTransactionConverter;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendBatchSubmissionResponseDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineConfigurationDataDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendOfflineConfigurationResponseDTO;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendExecuteTransactionResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionInBodyServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.configuration.AbstractConfiguration;
import io.mpos.shared.provider.configuration.Configuration;
import io.mpos.shared.provider.configuration.ConfigurationToken;
import io.mpos.shared.provider.configuration.MerchantDetails;
import io.mpos.shared.transactions.DefaultTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.account.AccountParameters;
import io.mpos.transactions.offline.SubmittedTransaction;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Transaction processor that talks to the backend services.
 *
 */
public class BackendTransactionProcessor extends TransactionOperations {

    /**
     * Log tag passed to Log.t at the start of most operations; createTransaction and
     * fetchConfiguration log nothing.
     */
    private final String TAG = "PayworksTransactionProcessor";
    /**
     * Held as AbstractConfiguration so that registration and session-lookup responses can store
     * whitelist accessories and processing options on it; a later call overwrites what an earlier
     * one stored.
     */
    private final AbstractConfiguration configuration;
    /**
     * Receives the raw whitelist reader DTOs keyed by the merchant identifier from
     * providerOptions, replaced on every successful createTransaction or fetchTransactionById.
     */
    private final WhitelistCache whitelistCache;
    private final DeviceInformation deviceInformation;
    /**
     * Passed to every request this class builds.
     */
    private final ProviderUrls connector;
    private final ProviderOptions providerOptions;
    /**
     * Single converter instance shared by the callbacks; offline batch submission builds its own
     * converter instead.
     */
    private final DTOConversionHelper conversionHelper;

    /**
     * Stores its collaborators and creates its own conversion helper; no request is sent until an
     * operation method is called.
     */
    public BackendTransactionProcessor(Configuration configuration,
                                        WhitelistCache whitelistCache,
                                        DeviceInformation deviceInformation,
                                        ProviderUrls connector,
                                        Provider provider,
                                        ProviderOptions providerOptions) {
        super(provider);
        // The cast throws ClassCastException at construction if the given Configuration is not an
        // AbstractConfiguration, so a mismatch surfaces here rather than inside a later response
        // callback.
        this.configuration = (AbstractConfiguration) configuration;
        this.whitelistCache = whitelistCache;
        this.deviceInformation = deviceInformation;
        this.connector = connector;
        this.providerOptions = providerOptions;
        this.conversionHelper = new DTOConversionHelper();
    }

    /**
     * Sends a SendMetricsRequest as the initialization step. Success is reported with this
     * processor and a null Void result, and a null listener is tolerated on both paths.
     */
    @Override
    public void initialize(final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
        Log.t(TAG, "sendMetrics");
        // The response object is ignored; only the fact that the request succeeded matters.
        SendMetricsRequest request = new SendMetricsRequest(deviceInformation, connector, providerOptions.getProviderMode(), providerOptions, new BackendCallback() {
            @Override
            public void onResponse(BackendRequest2 backendRequest, Object object) {
                if (listener != null) {
                    listener.onOperationSuccess(BackendTransactionProcessor.this, null);
                }
            }

            @Override
            public void onError(BackendRequest2 backendRequest, MposError error) {
                if (listener != null) {
                    listener.onOperationFailure(BackendTransactionProcessor.this, error);
                }
            }
        });
        // The method returns nothing itself; the outcome reaches the listener only through the
        // callback above.
        request.execute();
    }

    /**
     * Looks up DCC for an existing transaction; the listener must be non-null because neither
     * callback path checks it.
     */
    @Override
    public void fetchDcc(final Transaction transaction, final DccListener listener) {
        Log.t(TAG, "dccLookup");
        DccLookupRequest request = new DccLookupRequest(deviceInformation, connector, providerOptions.getProviderMode(), providerOptions, new BackendCallback<BackendTransactionServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionServicesResponseDTO responseDTO) {
                // The DCC details handed to the listener are read back from the converted
                // transaction rather than from the DTO, so they always match the transaction
                // object passed alongside them.
                Transaction resultingTransaction = conversionHelper.createTransactionFromBackendTransactionResponseDataDTO(responseDTO.getData());
                listener.success(resultingTransaction, resultingTransaction.getDccDetails());
            }

            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                // Failure reports the caller's original transaction, not a converted one, since no
                // response data exists on this path.
                listener.failure(transaction, error);
            }
        }, transaction);
        request.execute();
    }

    /**
     * Executes a transaction through an ExecuteRouteRequest bound to the transaction's whitelisted
     * accessory; it fails locally, without any request, when that accessory is absent.
     */
    @Override
    public void startTransaction(final Transaction transaction, final TransactionCallback listener) {
        Log.t(TAG, "executeTransactionRouteExternal");

        // Precondition: the transaction must be a DefaultTransaction with a non-null accessory,
        // otherwise the cast or the getAccessory() call throws before the listener is reached.
        DefaultTransaction defaultTransaction = (DefaultTransaction) transaction;
        WhitelistAccessory foundAccessory = defaultTransaction.getAccessory().getWhitelistAccessory();
        // A null whitelist accessory ends the call with ACCESSORY_NOT_WHITELISTED and sends
        // nothing to the backend.
        if (foundAccessory == null) {
            listener.failure(transaction, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED,
                "Cannot execute transaction. Accessory not whitelisted"));
            return;
        }
        BackendCallback<BackendExecuteTransactionResponseDTO> callback = new BackendCallback<BackendExecuteTransactionResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendExecuteTransactionResponseDTO responseDTO) {
                Transaction resultTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData());
                listener.success(resultTransaction);
            }

            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(transaction, error);
            }
        };
        // Unlike most requests here, this one receives the whitelisted accessory in place of
        // ProviderOptions.
        ExecuteRouteRequest request = new ExecuteRouteRequest(deviceInformation, connector, providerOptions.getProviderMode(),
                foundAccessory, callback, transaction);
        request.execute();
    }

    /**
     * Executes the transaction with the given account parameters through an ExecuteAccountRequest,
     * localized by the given locale.
     */
    @Override
    public void startTransactionWithAccount(final Transaction transaction, AccountParameters accountParameters, Locale locale, final TransactionCallback listener) {
        Log.t(TAG, "executeTransaction_accountParameters");
        ExecuteAccountRequest request = new ExecuteAccountRequest(deviceInformation,
                connector, locale, providerOptions.getProviderMode(), providerOptions, new BackendCallback<BackendTransactionServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionServicesResponseDTO responseDTO) {
                // The response wraps the transaction inside its data, and the embedded section is
                // passed with it so that the converter can build a single Transaction from both.
                Transaction resultingTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData().getTransaction(),
                        responseDTO.getEmbedded());
                listener.success(resultingTransaction);
            }

            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(transaction, error);
            }

        }, transaction, accountParameters);
        request.execute();
    }

    /**
     * Sends an ExecuteInternalRouteRequest for the transaction and reports the converted result,
     * or the original transaction with the error.
     */
    @Override
    public void confirmTransaction(final Transaction transaction, Locale locale, final TransactionCallback listener) {
        Log.t(TAG, "executeTransactionRouteInternal");
        ExecuteInternalRouteRequest request = new ExecuteInternalRouteRequest(deviceInformation,
                connector, locale, providerOptions.getProviderMode(), providerOptions, new BackendCallback<BackendTransactionServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionServicesResponseDTO responseDTO) {
                Transaction resultingTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData().getTransaction(),
                    responseDTO.getEmbedded());
                listener.success(resultingTransaction);
            }
            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(transaction, error);
            }
        }, transaction);
        request.execute();
    }

    /**
     * Sends a FinalizeRequest; like the execute-route request, it is built without
     * ProviderOptions. The result goes to a ConfirmationListener.
     */
    @Override
    public void authorizeTransaction(final Transaction transaction, Locale locale, final ConfirmationListener listener) {
        Log.t(TAG, "finalizeTransaction");
        FinalizeRequest request = new FinalizeRequest(deviceInformation,
                connector, locale, providerOptions.getProviderMode(), new BackendCallback<BackendTransactionServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionServicesResponseDTO responseDTO) {
                Transaction resultingTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData().getTransaction(),
                        responseDTO.getEmbedded());
                listener.success(resultingTransaction);
            }
            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(transaction, error);
            }
        }, transaction);
        request.execute();
    }

    /**
     * Sends a VoidRequest for the given transaction and reports the converted result to a
     * RefundListener.
     */
    @Override
    public void refundTransaction(final Transaction transaction, Locale locale, final RefundListener listener) {
        Log.t(TAG, "voidTransaction");
        VoidRequest request = new VoidRequest(deviceInformation,
                connector, locale, providerOptions.getProviderMode(), new BackendCallback<BackendTransactionServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionServicesResponseDTO responseDTO) {
                Transaction resultingTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData().getTransaction(),
                        responseDTO.getEmbedded());
                listener.success(resultingTransaction);
            }
            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(transaction, error);
            }
        }, transaction);
        request.execute();
    }

    /**
     * Sends a CaptureRequest built from transaction parameters rather than an existing
     * transaction. Failure therefore reports only the error, since there is no transaction to
     * echo.
     */
    @Override
    public void prepareTransaction(TransactionParameters params, Locale locale, final PrepareTransactionListener listener) {
        Log.t(TAG, "captureTransaction");
        CaptureRequest request = new CaptureRequest(deviceInformation,
                connector, locale, providerOptions.getProviderMode(), providerOptions, params, new BackendCallback<BackendTransactionInBodyServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionInBodyServicesResponseDTO responseDTO) {
                // For in-body responses, getData() is the transaction DTO itself, unlike the
                // services responses above, where the transaction sits one level deeper.
                Transaction resultingTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData(),
                        responseDTO.getEmbedded());
                listener.success(resultingTransaction);
            }
            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(error);
            }
        });
        request.execute();
    }

    /**
     * Sends a RefundRequest tagged "v2" built from the parameters; voidTransaction sends the same
     * request type tagged "v2.1".
     */
    @Override
    public void payTransaction(TransactionParameters params, Locale locale, final PaymentListener listener) {
        Log.t(TAG, "refundTransactionV2");
        RefundRequest request = new RefundRequest(deviceInformation,
                connector, locale, providerOptions.getProviderMode(), providerOptions, "v2", params, new BackendCallback<BackendTransactionInBodyServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionInBodyServicesResponseDTO responseDTO) {
                Transaction resultingTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData(),
                        responseDTO.getEmbedded());
                listener.success(resultingTransaction);
            }
            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(error);
            }
        });
        request.execute();
    }

    /**
     * Sends a TipAdjustRequest built from the parameters and reports the converted transaction, or
     * only the error, to a ReverseListener.
     */
    @Override
    public void reverseTransaction(TransactionParameters params, Locale locale, final ReverseListener listener) {
        Log.t(TAG, "tipAdjustTransaction");
        TipAdjustRequest request = new TipAdjustRequest(deviceInformation,
                connector, locale, providerOptions.getProviderMode(), providerOptions, params, new BackendCallback<BackendTransactionInBodyServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionInBodyServicesResponseDTO responseDTO) {
                Transaction resultingTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData(),
                        responseDTO.getEmbedded());
                listener.success(resultingTransaction);
            }
            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(error);
            }
        });
        request.execute();
    }

    /**
     * Registers a new transaction with a RegisterTransactionRequest. On success it refreshes the
     * shared whitelist and processing options before returning the transaction and its access
     * token.
     */
    @Override
    public void createTransaction(TransactionParameters params, final CreateTransactionListener listener) {
        BackendCallback<BackendTransactionServicesResponseDTO> callback = new BackendCallback<BackendTransactionServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionServicesResponseDTO backendTransactionServicesResponseDTO) {
                // The reader DTOs are converted for the configuration, while the cache receives
                // the unconverted list, keyed by merchant identifier.
                Set<WhitelistAccessory> accessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(backendTransactionServicesResponseDTO.getData().getWhiteListReaders());
                whitelistCache.put(providerOptions.getMerchantIdentifier(), backendTransactionServicesResponseDTO.getData().getWhiteListReaders());
                configuration.setWhitelistAccessories(accessories);
                // Processing options in the configuration are replaced on every successful
                // registration, so the latest registration's options are the ones in effect.
                ProcessingOptionsContainer processingOptionsContainer = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(backendTransactionServicesResponseDTO.getData().getProcessingOptions());
                configuration.setProcessingOptionsContainer(processingOptionsContainer);

                Transaction transaction = conversionHelper.createTransactionFromBackendTransactionResponseDataDTO(backendTransactionServicesResponseDTO.getData());
                // The access token comes from the embedded section of the response, not from the
                // transaction data.
                String accessToken = conversionHelper.createAccessTokenFromResponseEmbeddedDTO(backendTransactionServicesResponseDTO.getEmbedded());
                listener.success(transaction, accessToken);
            }

            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(error);
            }
        };
        RegisterTransactionRequest request = new RegisterTransactionRequest(deviceInformation, connector, providerOptions.getProviderMode(), providerOptions, params, callback);
        request.execute();
    }

    /**
     * Looks up a transaction by its identifier through a LookupSessionRequest, refreshing the
     * shared whitelist and processing options as createTransaction does, then returns the
     * transaction and access token.
     */
    @Override
    public void fetchTransactionById(final String transactionIdentifier, final TransactionIdListener listener) {
        Log.t(TAG, "lookupTransactionWithSessionIdentifier");
        LookupSessionRequest request = new LookupSessionRequest(deviceInformation,
                connector, providerOptions, transactionIdentifier, new BackendCallback<BackendTransactionServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionServicesResponseDTO responseDTO) {
                whitelistCache.put(providerOptions.getMerchantIdentifier(), responseDTO.getData().getWhiteListReaders());
                Set<WhitelistAccessory> accessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(responseDTO.getData().getWhiteListReaders());
                configuration.setWhitelistAccessories(accessories);
                ProcessingOptionsContainer processingOptionsContainer = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(responseDTO.getData().getProcessingOptions());
                configuration.setProcessingOptionsContainer(processingOptionsContainer);
                Transaction transaction = conversionHelper.createTransactionFromBackendTransactionResponseDataDTO(responseDTO.getData());
                String accessToken = conversionHelper.createAccessTokenFromResponseEmbeddedDTO(responseDTO.getEmbedded());
                // The requested identifier is echoed back so that the listener can match the
                // result to its call.
                listener.success(transactionIdentifier, transaction, accessToken);
            }

            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(transactionIdentifier, error);
            }
        });
        request.execute();
    }

    /**
     * Submits a batch of offline transactions under the given batch identifier, and returns the
     * per-transaction submission results; a null listener is tolerated.
     */
    @Override
    public void submitOfflineTransactions(String batchIdentifier, List<Transaction> transactions, final OfflineSubmitListener listener) {
        Log.t(TAG, "submitTransactionsBatch");
        BackendCallback callback = new BackendCallback() {
            @Override
            public void onResponse(BackendRequest2 backendRequest, Object object) {
                SubmittedTransactionConverter converter = new SubmittedTransactionConverter(new DTOConversionHelper());
                // The raw callback receives an Object, and the cast assumes the request always
                // yields a BackendBatchSubmissionResponseDTO; any other type throws
                // ClassCastException here.
                BackendBatchSubmissionResponseDTO responseDTO = (BackendBatchSubmissionResponseDTO)object;
                List<SubmittedTransaction> submittedTransactions = converter.createSubmittedTransactionsFromDTO(responseDTO);
                if (listener != null) {
                    listener.success(submittedTransactions);
                }
            }

            @Override
            public void onError(BackendRequest2 backendRequest, MposError error) {
                if (listener != null) {
                    listener.failure(error);
                }
            }
        };
        // The batch request also takes the device's ISO 8601 date format from deviceInformation.
        SubmitBatchRequest request = new SubmitBatchRequest(batchIdentifier, transactions, deviceInformation.getISO8601DateFormat(),
                deviceInformation, connector, providerOptions, callback);
        request.execute();
    }

    /**
     * Submits the given metrics DTOs with a SubmitMetricsRequest, reporting success with this
     * processor and a null result; a null listener is tolerated.
     */
    @Override
    public void sendMetrics(List<BackendMetricsDTO> metrics, final GenericOperationSuccessFailureListener<TransactionOperations, Void> listener) {
        Log.t(TAG, "submitMetrics");
        BackendCallback callback = new BackendCallback() {
            @Override
            public void onResponse(BackendRequest2 backendRequest, Object object) {
                if (listener != null) {
                    listener.onOperationSuccess(BackendTransactionProcessor.this, null);
                }
            }

            @Override
            public void onError(BackendRequest2 backendRequest, MposError error) {
                if (listener != null) {
                    listener.onOperationFailure(BackendTransactionProcessor.this, error);
                }
            }
        };
        SubmitMetricsRequest request = new SubmitMetricsRequest(metrics, deviceInformation, connector, providerOptions, callback);
        request.execute();
    }

    /**
     * Fetches the offline configuration and reports the active token, the deprecated tokens and
     * the merchant details; unlike createTransaction, it stores nothing in the shared
     * configuration.
     */
    @Override
    public void fetchConfiguration(Locale locale, final ConfigurationListener listener) {
        BackendCallback callback = new BackendCallback() {
            @Override
            public void onResponse(BackendRequest2 backendRequest, Object object) {
                // The cast assumes the response object is a
                // BackendOfflineConfigurationResponseDTO; every value passed to the listener is
                // derived from its data section.
                BackendOfflineConfigurationDataDTO data = ((BackendOfflineConfigurationResponseDTO) object).getData();
                ConfigurationDtoToConfigurationConverter converter = new ConfigurationDtoToConfigurationConverter(conversionHelper);
                ConfigurationToken activeConfigurationToken = converter.createActiveConfigurationTokenFromDto(data.getActive());
                List<ConfigurationToken> deprecatedConfigurationTokens = converter.createDeprecatedConfigurationTokensFromDto(data.getDeprecated());
                MerchantDetails merchantDetails = converter.createMerchantDetailsFromDto(data.getMerchantDetails());
                if (listener != null) {
                    listener.success(activeConfigurationToken, deprecatedConfigurationTokens, merchantDetails);
                }
            }

            @Override
            public void onError(BackendRequest2 backendRequest, MposError error) {
                if (listener != null) {
                    listener.failure(error);
                }
            }
        };
        OfflineConfigRequest request = new OfflineConfigRequest(locale, deviceInformation, connector, providerOptions, callback);
        request.execute();
    }

    /**
     * Sends a RefundRequest tagged "v2.1" built from the parameters; apart from that tag, the flow
     * matches payTransaction.
     */
    @Override
    public void voidTransaction(final TransactionParameters params, Locale locale, final PaymentListener listener) {
        Log.t(TAG, "refundTransactionV21");
        RefundRequest request = new RefundRequest(deviceInformation,
                connector, locale, providerOptions.getProviderMode(), providerOptions, "v2.1", params, new BackendCallback<BackendTransactionInBodyServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 backendRequest2, BackendTransactionInBodyServicesResponseDTO responseDTO) {
                Transaction resultingTransaction = conversionHelper.createTransactionFromBackendTransactionDTO(responseDTO.getData(),
                        responseDTO.getEmbedded());
                listener.success(resultingTransaction);
            }
            @Override
            public void onError(BackendRequest2 backendRequest2, MposError error) {
                listener.failure(error);
            }
        });
        request.execute();
    }

}
