/*
 * Handles account login and password-reset requests against the backend and forwards each outcome
 * to the caller's listener. The provider mode and backend settings are fixed at construction. A
 * successful login yields the merchant identifier and secret key from the response.
 */
package io.mpos.offline;

import io.mpos.network.http.BackendCallback;
import io.mpos.network.http.BackendRequest2;
import io.mpos.accounts.service.LoginRequest;
import io.mpos.accounts.service.PasswordResetRequest;
import io.mpos.errors.MposError;
import io.mpos.platform.AssetsLoader;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.operations.ProviderUrls;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.AbstractAccountProcessor;
import io.mpos.shared.processors.listener.AccountProcessorLoginListener;
import io.mpos.shared.processors.listener.AccountProcessorPasswordResetRequestListener;
import io.mpos.shared.processors.payworks.services.response.dto.BackendAccountServicesResponseDTO;

public class PayworksAccountProcessor extends AbstractAccountProcessor {

    /**
     * Shared debug-log tag for both operations.
     */
    private final String tag = "PayworksAccountsProcessor";

    private DeviceInformation deviceInformation;
    private ProviderMode providerMode;
    private ProviderUrls backendConnection;

    /**
     * Each construction initializes AssetsHandler with the given loader through a static call,
     * before any request is built by this instance.
     */
    public PayworksAccountProcessor(DeviceInformation deviceInformation, ProviderUrls backendConnection,
                                    AssetsLoader assetsLoader, ProviderMode providerMode) {
        AssetsHandler.init(assetsLoader);
        this.deviceInformation = deviceInformation;
        this.providerMode = providerMode;
        this.backendConnection = backendConnection;
    }

    @Override
    public void login(String username, String password, String applicationIdentifier, final AccountProcessorLoginListener listener) {
        Log.d(tag, "loginWithApplication");

        // The merchant identifier and secret key are passed straight to the listener. Nothing is
        // stored in this processor.
        new LoginRequest(deviceInformation, backendConnection, username, password, applicationIdentifier, providerMode, new BackendCallback<BackendAccountServicesResponseDTO>() {
            @Override
            public void onResponse(BackendRequest2 request, BackendAccountServicesResponseDTO dto) {
                listener.success(dto.getData().getMerchantIdentifier(), dto.getData().getMerchantSecretKey());
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.failure(error);
            }
        }).execute();
    }

    @Override
    public void requestPasswordReset(String username, String email, final AccountProcessorPasswordResetRequestListener listener) {
        Log.d(tag, "resetPassword");

        // The callback is raw, so the response arrives as an Object. It is ignored, because
        // success carries no value.
        new PasswordResetRequest(deviceInformation, backendConnection, username, email, providerMode, new BackendCallback() {
            @Override
            public void onResponse(BackendRequest2 request, Object result) {
                listener.success();
            }

            @Override
            public void onError(BackendRequest2 request, MposError error) {
                listener.failure(error);
            }
        }).execute();
    }

}
