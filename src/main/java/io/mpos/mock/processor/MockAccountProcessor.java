/*
 * Mocks account handling: login and password reset requests run on a background thread through
 * Task.callInBackground and report success without checking their arguments. Login always yields
 * the same fixed merchant identifier and secret key.
 */
package io.mpos.mock.processor;

import bolts.Task;

import io.mpos.provider.ProviderMode;
import io.mpos.shared.processors.AbstractAccountProcessor;
import io.mpos.shared.processors.listener.AccountProcessorLoginListener;
import io.mpos.shared.processors.listener.AccountProcessorPasswordResetRequestListener;

import java.util.concurrent.Callable;

public class MockAccountProcessor extends AbstractAccountProcessor {

    /**
     * The provider mode is accepted but not stored or used.
     */
    public MockAccountProcessor(ProviderMode providerMode) {
    }

    @Override
    public void login(String username, String password, String merchantIdentifier, final AccountProcessorLoginListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // The username, password and merchant identifier passed in are ignored; every
                // login succeeds with these fixed values.
                listener.success("mock-merchantIdentifier" , "mock-merchantSecretKey");
                return null;
            }
        });
    }

    @Override
    public void requestPasswordReset(String email, String merchantIdentifier,
                                     final AccountProcessorPasswordResetRequestListener listener) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                // Succeeds for any email and merchant identifier.
                listener.success();
                return null;
            }
        });
    }

}
