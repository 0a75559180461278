/*
 * Builds the backend request that opens a transaction session for the merchant. The constructor
 * sets the merchant-scoped path and converts the transaction parameters into a registration DTO,
 * which becomes the body. execute then posts that body to the resolved URL.
 */
package io.mpos.backend.request;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionRegistrationDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendTransactionServicesResponseDTO;
import io.mpos.transactions.parameters.TransactionParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers a new transaction session for the merchant from the given parameters.
 */
public class RegisterTransactionRequest extends BackendRequest {

    /**
     * Package-private and filled once in the constructor; execute sends it as it stands.
     */
    Map<String, BackendTransactionRegistrationDTO> body;

    public RegisterTransactionRequest(DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderMode providerMode, ProviderOptions providerOptions, TransactionParameters transactionParameters, BackendCallback callback) {
        super(deviceInformation, providerUrls, callback, providerMode, providerOptions);
        // Capacity 1 because the body only ever holds the single "transaction" entry.
        this.body = new HashMap<>(1);
        // The path is relative; getUrl in execute resolves it against the provider URLs held by
        // the base class.
        path = "merchants/" + getMerchantIdentifier() + "/transactionSessions";
        // The provider mode is passed into the conversion, so the same parameters can produce
        // different DTOs in different modes.
        BackendTransactionRegistrationDTO backendTransaction = new DTOConversionHelper().createTransactionRegistrationDTOFromTransactionParameters(providerMode, transactionParameters);
        // Nests the DTO under "transaction", so the JSON body is {"transaction": {...}} rather
        // than the bare DTO.
        body.put("transaction", backendTransaction);
    }

    @Override
    public void execute() {
        // The response body is mapped to BackendTransactionServicesResponseDTO, not to the
        // registration DTO that was sent.
        post(getUrl(),body,BackendTransactionServicesResponseDTO.class);
    }
}
