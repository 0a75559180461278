/*
 * Carries out accessory operations against the backend. Each operation builds one request, runs
 * it, and reports the outcome to a listener. On success, the response DTO is turned into domain
 * objects by a shared DTOConversionHelper. Every method that sends an accessory's whitelist
 * identifier first reads it from the accessory and fails at once with ACCESSORY_NOT_WHITELISTED
 * when it is missing. The whitelist cache is keyed by merchant identifier. fetchPaymentWhitelist
 * writes to it, and loadWhitelistAccessories reads it through WhitelistLookupTask, which only
 * calls the backend on a cache miss. Results reach the caller only through the listener, never as
 * return values.
 */
package io.mpos.offline;

import bolts.Continuation;
import bolts.Task;

import io.mpos.operations.listeners.AccessoryKeysListener;
import io.mpos.operations.listeners.AccessoryRequirementsListener;
import io.mpos.operations.listeners.PaymentRequirementsListener;
import io.mpos.operations.listeners.PaymentWhitelistListener;
import io.mpos.operations.listeners.WhitelistListener;
import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest2;
import io.mpos.accessory.request.AuthenticationRequest;
import io.mpos.accessory.request.GenerateKeysRequest;
import io.mpos.accessory.request.GetKeysRequest;
import io.mpos.accessory.request.ProvisionRequest;
import io.mpos.accessory.request.RequiredConfigurationRequest;
import io.mpos.accessory.request.RequiredFirmwareRequest;
import io.mpos.accessory.request.RequiredSoftwareRequest;
import io.mpos.accessory.request.ServerRandomRequest;
import io.mpos.accessory.request.SessionKeyRequest;
import io.mpos.accessory.request.UpdateNotificationRequest;
import io.mpos.accessory.request.WhitelistedReadersRequest;
import io.mpos.accessory.update.UpdateProgress;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.operations.AccessoryOperations;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.accessories.modules.AccessoryKeys;
import io.mpos.shared.accessories.modules.AccessoryKeysWrapper;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.cache.WhitelistCache;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.TwoValueHolder;
import io.mpos.shared.processors.payworks.services.response.DTOConversionHelper;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccessoryServicesResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendGetKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.provider.WhitelistAccessoryRequirement;
import io.mpos.shared.provider.configuration.Configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PayworksAccessoryProcessor extends AccessoryOperations {

    /**
     * Device details handed to every backend request built in this class.
     */
    private DeviceInformation deviceInformation;
    private ProviderOptions providerOptions;
    /**
     * Backend endpoint settings passed into each request constructor.
     */
    private ProviderUrls backendConnection;
    /**
     * Created once in the constructor and reused by every callback. It turns response DTOs into
     * whitelist sets, requirement lists, keys and processing options.
     */
    private DTOConversionHelper conversionHelper;

    /**
     * Holds raw reader DTO lists per merchant identifier. fetchPaymentWhitelist fills it directly,
     * and WhitelistLookupTask reads and refills it for loadWhitelistAccessories.
     */
    private WhitelistCache whitelistCache;
    /**
     * Not read here; it is only passed to WhitelistLookupTask, which stores freshly fetched
     * processing options into it.
     */
    private Configuration configuration;

    public PayworksAccessoryProcessor(
            Configuration configuration, WhitelistCache whitelistCache, DeviceInformation deviceInformation,
            ProviderUrls backendConnection, Provider provider, ProviderOptions providerOptions) {
        super(provider);
        this.deviceInformation = deviceInformation;
        this.providerOptions = providerOptions;
        this.backendConnection = backendConnection;
        this.conversionHelper = new DTOConversionHelper();
        this.whitelistCache = whitelistCache;
        this.configuration = configuration;
    }

    /**
     * Always asks the backend and does not read or write whitelistCache. It reports both the
     * accessory set and the processing options, built from the same response data, in one success
     * call.
     */
    @Override
    public void fetchWhitelist(final WhitelistListener listener) {
        new WhitelistedReadersRequest(deviceInformation, backendConnection, new BackendCallback<BackendWhitelistedAccessoriesServiceResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendWhitelistedAccessoriesServiceResponseDTO dto) {
                Set<WhitelistAccessory> whitelistAccessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(dto.getData().getWhitelistReaders());
                ProcessingOptionsContainer processingOptionsContainer = conversionHelper.createProcessingOptionsFromProcessingOptionsDTO(dto.getData().getProcessingOptions());
                listener.success(whitelistAccessories, processingOptionsContainer);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.failure(error);
            }
        }, providerOptions.getProviderMode(), providerOptions).execute();
    }

    /**
     * Sends the accessory's own details as a provision payload and receives the merchant's
     * whitelist in return. The readers are cached before the listener hears of success, so a
     * following loadWhitelistAccessories is answered from the cache without a request. No
     * whitelist entry is needed on the accessory here, which is why this method has no whitelist
     * guard.
     */
    @Override
    public void fetchPaymentWhitelist(final PaymentAccessory paymentAccessory, final PaymentWhitelistListener listener) {
        Log.t("AccessoryProcessor", "provisionAccessory");
        BackendProvisionAccessoryPayloadDTO provisionAccessoryPayload = conversionHelper.createProvisionAccessoryPayloadDTO(paymentAccessory);
        new ProvisionRequest(provisionAccessoryPayload, backendConnection, deviceInformation, new BackendCallback<BackendWhitelistedAccessoriesServiceResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendWhitelistedAccessoriesServiceResponseDTO dto) {
                // The raw DTO list is cached, not the converted set. WhitelistLookupTask converts
                // it again on each cache hit.
                whitelistCache.put(providerOptions.getMerchantIdentifier(), dto.getData().getWhitelistReaders());
                Set<WhitelistAccessory> whitelistAccessories = conversionHelper.createWhiteListAccessoriesFromBackendWhitelistReadersDTO(dto.getData().getWhitelistReaders());
                listener.success(paymentAccessory, whitelistAccessories);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.failure(paymentAccessory, error);
            }
        }, provider.getProviderMode(), providerOptions).execute();
    }

    /**
     * Asks for the configuration files the backend requires for this whitelisted accessory. The
     * response's file list is converted into requirement objects with the same converter method
     * used by fetchPaymentRequirements and fetchWhitelistRequirements.
     */
    @Override
    public void fetchRequirements(final PaymentAccessory paymentAccessory, final AccessoryRequirementsListener listener) {
        Log.t("AccessoryProcessor", "requestConfiguration");
        WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        // The request is keyed by the whitelist entry's identifier, so without an entry it is
        // never built. The same guard, with its own message, opens every method below that sends
        // an identifier.
        if (whitelistAccessory == null) {
            listener.failure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot request configuration. Accessory not whitelisted"));
            return;
        }

        RequiredConfigurationRequest requiredConfigurationRequest = new RequiredConfigurationRequest(deviceInformation, backendConnection, new BackendCallback<BackendAccessoryServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendAccessoryServicesResponseDTO responseDTO) {
                List<WhitelistAccessoryRequirement> requirements = conversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(responseDTO.getData().getFiles());
                listener.success(paymentAccessory, requirements);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.failure(paymentAccessory, error);
            }
        }, provider.getProviderMode(), providerOptions, whitelistAccessory.getIdentifier());
        requiredConfigurationRequest.execute();
    }

    /**
     * Reads keys already held by the backend for this whitelist identifier. sendParameters, by
     * contrast, sends caller parameters so the backend generates keys, and uses a different
     * converter method for its response.
     */
    @Override
    public void fetchKeys(final PaymentAccessory paymentAccessory, final AccessoryKeysListener listener) {
        Log.t("AccessoryProcessor", "requesting keys");
        WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        if (whitelistAccessory == null) {
            listener.failure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot request keys. Accessory not whitelisted"));
            return;
        }

        new GetKeysRequest(deviceInformation, backendConnection, new BackendCallback<BackendGetKeysAccessoryServiceResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendGetKeysAccessoryServiceResponseDTO dto) {
                AccessoryKeys accessoryKeys = conversionHelper.createAccessoryKeysFromGetKeysAccessoryServiceResponse(dto);
                listener.success(paymentAccessory, accessoryKeys);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.failure(paymentAccessory, error);
            }
        }, provider.getProviderMode(), providerOptions, whitelistAccessory.getIdentifier()).execute();
    }

    /**
     * Same flow as fetchRequirements, but the request asks for required software. The result type
     * is also a list of requirements built from the response's file list.
     */
    @Override
    public void fetchPaymentRequirements(final PaymentAccessory paymentAccessory, final PaymentRequirementsListener listener) {
        Log.t("AccessoryProcessor", "requestSoftware");
        WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        if (whitelistAccessory == null) {
            listener.failure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot request software. Accessory not whitelisted"));
            return;
        }

        RequiredSoftwareRequest requiredSoftwareRequest = new RequiredSoftwareRequest(deviceInformation, backendConnection, new BackendCallback<BackendAccessoryServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendAccessoryServicesResponseDTO responseDTO) {
                List<WhitelistAccessoryRequirement> requirements = conversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(responseDTO.getData().getFiles());
                listener.success(paymentAccessory, requirements);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.failure(paymentAccessory, error);
            }
        }, provider.getProviderMode(), providerOptions, whitelistAccessory.getIdentifier());
        requiredSoftwareRequest.execute();
    }

    /**
     * The log tags label readData, this method and verifyAccessory as the start, continue and
     * complete steps of accessory authentication. This step sends the whole challenge with the
     * whitelist identifier and hands the listener the session key bytes decoded from the response.
     */
    @Override
    public void authenticate(final PaymentAccessory paymentAccessory, AuthenticationChallenge authenticationChallenge,
                             final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        Log.t("AccessoryProcessor", "continueAuthentication");
        WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        if (whitelistAccessory == null) {
            listener.onOperationFailure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot continue accessory authentication. Accessory not whitelisted"));
            return;
        }

        SessionKeyRequest sessionKeyRequest = new SessionKeyRequest(deviceInformation, backendConnection, new BackendCallback<BackendDataStatusResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendDataStatusResponseDTO dto) {
                // The response data is cast to String and Base64-decoded. A payload that is not a
                // String would throw ClassCastException inside this callback rather than reach the
                // listener.
                byte[] sessionKey = Helper.decodeBase64AsBytes(((String) dto.getData()));
                listener.onOperationSuccess(paymentAccessory, sessionKey);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.onOperationFailure(paymentAccessory, error);
            }
        }, provider.getProviderMode(), providerOptions, whitelistAccessory.getIdentifier(), authenticationChallenge);
        sessionKeyRequest.execute();
    }

    /**
     * Same flow as fetchRequirements, but the request asks for required firmware. The listener
     * uses the generic success/failure interface instead of AccessoryRequirementsListener.
     */
    @Override
    public void fetchWhitelistRequirements(final PaymentAccessory paymentAccessory,
                                           final GenericOperationSuccessFailureListener<PaymentAccessory, List<WhitelistAccessoryRequirement>> listener) {
        Log.t("AccessoryProcessor", "requestFirmware");
        final WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        if (whitelistAccessory == null) {
            listener.onOperationFailure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot request firmware. Accessory not whitelisted"));
            return;
        }

        RequiredFirmwareRequest requiredFirmwareRequest = new RequiredFirmwareRequest(deviceInformation, backendConnection, new BackendCallback<BackendAccessoryServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendAccessoryServicesResponseDTO responseDTO) {
                List<WhitelistAccessoryRequirement> requirements = conversionHelper.createWhiteListAccessoryRequirementsFromBackendDTO(responseDTO.getData().getFiles());
                listener.onOperationSuccess(paymentAccessory, requirements);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.onOperationFailure(paymentAccessory, error);
            }
        }, provider.getProviderMode(), providerOptions, whitelistAccessory.getIdentifier());
        requiredFirmwareRequest.execute();
    }

    /**
     * WhitelistLookupTask blocks its thread on a latch while waiting for the backend, so it runs
     * through Task.callInBackground instead of on the caller's thread. The continuation maps three
     * outcomes. A cancelled or thrown task gives a wrapped error. A holder with a null error gives
     * success with the set. Otherwise the holder's error is passed on. Bolts runs a continuation
     * given without an executor on the thread that finished the task, so the listener is called
     * off the caller's thread.
     */
    @Override
    public void loadWhitelistAccessories(final GenericOperationSuccessFailureListener<AccessoryOperations, Set<WhitelistAccessory>> listener) {
        Task.callInBackground(new WhitelistLookupTask(deviceInformation, providerOptions, configuration, backendConnection, whitelistCache)).continueWith(new Continuation<TwoValueHolder<Set<WhitelistAccessory>, MposError>, Object>() {
            @Override
            public Object then(Task<TwoValueHolder<Set<WhitelistAccessory>, MposError>> task) {
                // Covers exceptions thrown by the task, such as an InterruptedException from the
                // latch wait. The task's exception is wrapped in a DefaultMposError so the
                // listener always receives an MposError.
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError error = new DefaultMposError(task.getError());
                    listener.onOperationFailure(PayworksAccessoryProcessor.this, error);
                    return null;
                }
                TwoValueHolder<Set<WhitelistAccessory>, MposError> returnValueHolder = task.getResult();
                // The holder's second slot carries the backend error. When it is null, the first
                // slot holds the accessory set, whether it came from the cache or from a fresh
                // response.
                if (returnValueHolder.getSecond() == null) {
                    listener.onOperationSuccess(PayworksAccessoryProcessor.this, task.getResult().getFirst());
                    return null;
                }

                listener.onOperationFailure(PayworksAccessoryProcessor.this, returnValueHolder.getSecond());
                return null;
            }
        });
    }

    /**
     * Reports the given update progress to the backend for this whitelist identifier. The
     * listener's types are Void, so null is passed in every slot on success and on failure,
     * including the not-whitelisted case.
     */
    @Override
    public void configurePayment(AbstractPaymentAccessory paymentAccessory,
                                 final UpdateProgress updateProgress, final GenericOperationSuccessFailureListener<Void, Void> listener) {
        Log.t("AccessoryProcessor", "notifyAccessoryWasUpdated");
        WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        if (whitelistAccessory == null) {
            listener.onOperationFailure(null, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot notify accessory was updated. Accessory not whitelisted"));
            return;
        }

        UpdateNotificationRequest updateNotificationRequest = new UpdateNotificationRequest(deviceInformation, backendConnection, new BackendCallback<BackendDataStatusResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendDataStatusResponseDTO dto) {
                listener.onOperationSuccess(null, null);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.onOperationFailure(null, error);
            }
        }, provider.getProviderMode(), providerOptions, whitelistAccessory.getIdentifier(), updateProgress);
        updateNotificationRequest.execute();

    }

    /**
     * Wraps the parameter map in an AccessoryKeysWrapper and converts that wrapper into the
     * generate-keys payload. The backend's generated keys come back converted into AccessoryKeys
     * for the same listener type used by fetchKeys.
     */
    @Override
    public void sendParameters(Map<String, Object> params, final PaymentAccessory paymentAccessory, final AccessoryKeysListener listener) {
        Log.t("AccessoryProcessor", "requesting keys");
        WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        if (whitelistAccessory == null) {
            listener.failure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot request keys. Accessory not whitelisted"));
            return;
        }

        // The payload is built before the request so that the request carries the converted DTO,
        // not the raw map.
        AccessoryKeysWrapper accessoryKeysWrapper = new AccessoryKeysWrapper(params);

        BackendGenerateKeysAccessoryServicePayloadDTO generateKeysDTO =
                conversionHelper.createGenerateKeysAccessoryServicePayloadFromWrapper(accessoryKeysWrapper);
        new GenerateKeysRequest(deviceInformation, backendConnection, new BackendCallback<BackendGenerateKeysAccessoryServiceResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendGenerateKeysAccessoryServiceResponseDTO dto) {
                AccessoryKeys accessoryKeys = conversionHelper.createAccessoryKeysFromGenerateAccessoryServiceResponse(dto);
                listener.success(paymentAccessory, accessoryKeys);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.failure(paymentAccessory, error);
            }
        }, provider.getProviderMode(), providerOptions, whitelistAccessory.getIdentifier(), generateKeysDTO).execute();
    }

    /**
     * Completes authentication by sending only the challenge's data bytes. authenticate, in
     * contrast, passes the whole challenge object. Success carries no value, so null is passed as
     * the result.
     */
    @Override
    public void verifyAccessory(final PaymentAccessory paymentAccessory, AuthenticationChallenge authenticationChallenge,
                                final GenericOperationSuccessFailureListener<Accessory, Void> listener) {
        Log.t("AccessoryProcessor", "completeAuthentication");
        WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        if (whitelistAccessory == null) {
            listener.onOperationFailure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot complete accessory authentication. Accessory not whitelisted"));
            return;
        }

        AuthenticationRequest authenticationRequest = new AuthenticationRequest(deviceInformation, backendConnection, new BackendCallback<BackendDataStatusResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendDataStatusResponseDTO dto) {
                listener.onOperationSuccess(paymentAccessory, null);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.onOperationFailure(paymentAccessory, error);
            }
        }, provider.getProviderMode(), providerOptions, whitelistAccessory.getIdentifier(), authenticationChallenge.getData());
        authenticationRequest.execute();
    }

    /**
     * Requests a server random for this whitelist identifier and hands the decoded bytes to the
     * listener. The response data must be a non-empty Base64 string.
     */
    @Override
    public void readData(final PaymentAccessory paymentAccessory,
                         final GenericOperationSuccessFailureListener<PaymentAccessory, byte[]> listener) {
        Log.t("AccessoryProcessor", "startAuthentication");
        WhitelistAccessory whitelistAccessory = paymentAccessory.getWhitelistAccessory();
        if (whitelistAccessory == null) {
            listener.onOperationFailure(paymentAccessory, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Cannot start accessory authentication. Accessory not whitelisted"));
            return;
        }

        new ServerRandomRequest(deviceInformation, backendConnection, new BackendCallback<BackendDataStatusResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendDataStatusResponseDTO dto) {
                String dataEncoded = (String) dto.getData();
                // A null or empty string is reported as SERVER_INVALID_RESPONSE instead of being
                // decoded. The listener therefore never receives an empty random on success.
                if (dataEncoded == null || dataEncoded.length() == 0) {
                    listener.onOperationFailure(paymentAccessory,
                            new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No server random found."));
                    return;
                }
                byte[] data = Helper.decodeBase64AsBytes(dataEncoded);
                listener.onOperationSuccess(paymentAccessory, data);
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.onOperationFailure(paymentAccessory, error);
            }
        }, provider.getProviderMode(), providerOptions, whitelistAccessory.getIdentifier()).execute();
    }

}
