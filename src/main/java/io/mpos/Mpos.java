package io.mpos;

import android.content.Context;

import io.mpos.accounts.listeners.LoginListener;
import io.mpos.accounts.listeners.PasswordResetRequestListener;
import io.mpos.android.internal.AndroidPlatformToolkit;
import io.mpos.android.util.ContextHelper;
import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.shared.MposHelper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.listener.AccountProcessorLoginListener;
import io.mpos.shared.processors.listener.AccountProcessorPasswordResetRequestListener;
import io.mpos.shared.provider.DefaultProvider;
import io.mpos.shared.provider.ProviderHelper;
import io.mpos.shared.transactionprovider.DefaultTransactionProvider;
import io.mpos.transactionprovider.TransactionProvider;
import io.mpos.transactions.TransactionAction;

import java.util.EnumSet;

/**
 * The <b>mp.pos SDK</b> provides a central place to create a {@link Provider} which allows to perform mobile payment transactions
 */
public abstract class Mpos {

	/**
	 * This value is returned by getVersion and printed in createProvider's startup log line.
	 */
	private static final String SDK_VERSION = "2.29.0";

    
    /**
     * Creates a {@link Provider} through which payment transactions can be performed.
     * 
     * Prior to calling this you will need to create a {@link ProviderOptions}, e.g. with the {@link ProviderOptionsFactory}
     * returned by {@link Mpos#getProviderOptionsFactory()}.
     * 
     * @param context the Android context. This could be your {@link android.app.Activity} for instance.
     * @param options the options that get passed to the Provider
     * @throws IllegalArgumentException if the provider mode is UNKNOWN
     */
    public static Provider createProvider(final Context context, final ProviderOptions options)
    {
        // Each entry point builds its own AndroidPlatformToolkit; toolkits are not shared between
        // calls.
        AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(ContextHelper.getAppContext(context));
        Log.i("mPOS", "+++++++++ mPOS version=" + getVersion() + " (22900)  debug build=false +++++++++");

        // UNKNOWN is rejected before anything is built. Every other mode produces a
        // DefaultProvider.
        switch (options.getProviderMode()) {
            case UNKNOWN:
                throw new IllegalArgumentException("providerMode must not be UNKNOWN");
            default:
                return new DefaultProvider(platformToolkit, options);
        }
    }

    /**
     * Creates a new {@link TransactionProvider}
     *
     * @param context the Android context. This could be your {@link android.app.Activity} for instance.
     * @param providerMode the providerMode
     * @param identifier the identifier
     * @param secret the secret
     * @return the TransactionProvider
     */
    public static TransactionProvider createTransactionProvider(
            final Context context,
            final ProviderMode providerMode,
            final String identifier,
            final String secret)
    {
        // The options enable every TransactionAction value, so callers cannot narrow the allowed
        // actions through this method.
        ProviderOptions providerOptions = Mpos.getProviderOptionsFactory().createProviderOptions(providerMode, identifier, secret, EnumSet.allOf(TransactionAction.class));
        AndroidPlatformToolkit platformToolkit = new AndroidPlatformToolkit(ContextHelper.getAppContext(context));

        return new DefaultTransactionProvider(platformToolkit, providerOptions);
    }

    /**
     * Returns a {@link ProviderOptionsFactory} that can be used to create {@link ProviderOptions}s
     *
     * @return the ProviderOptionsFactory
     */
    public static ProviderOptionsFactory getProviderOptionsFactory() {
        return MposHelper.getProviderOptionsFactory();
    }
    
    /**
     * Gets a Provider that was set beforehand via {@link Mpos#setSharedProvider(Provider)}.
     * 
     * @return Provider whatever it is set to
     */
    public static Provider getSharedProvider() {
        return MposHelper.getSharedProvider();
    }
    
    /**
     * 
     * This method checks shared provider. And if shared provider is null, then new provider instance is created, assigned to shared
     * instance and returned, shared provider is reused if not null.
     * 
     * @param context the Context
     * @param options the options to be passed to {@link Mpos#createProvider(Context, ProviderOptions)}
     * @return the shared Provider
     * @throws IllegalArgumentException if the provider mode is UNKNOWN
     */
    public static Provider getOrCreateSharedProvider(final Context context, final ProviderOptions options) {
        // A new provider is created only when none is shared. When an existing one is reused, the
        // given options are ignored.
        if (getSharedProvider() == null) {
            setSharedProvider(Mpos.createProvider(ContextHelper.getAppContext(context), options));
        } else {
            Log.i("MPOS", "Reusing old instance.");
        }
        // Reads the shared provider again instead of returning the created one, so the caller gets
        // whatever is stored after setSharedProvider.
        return getSharedProvider();
    }

    /** 
     * <p>
     * This methods sets the shared provider to the given {@link Provider} instance. 
     * It can be retrieved by calling {@link #getSharedProvider()}.
     * 
     * @param provider <code>provider</code> to be set.
     */
    public static void setSharedProvider(final Provider provider) throws IllegalArgumentException {
        MposHelper.setSharedProvider(provider);
    }

    /**
     * Clears the shared {@link Provider}.
     */
    public static void clearSharedProvider() {
        MposHelper.clearSharedProvider();
    }

    /**
     * Login for a particular application based on <code>applicationIdentifier</code> and the given <code>username</code> and <code>password</code>.
     *
     * @param context the Android context. This could be your {@link android.app.Activity} for instance.
     * @param providerMode the {@link ProviderMode}
     * @param applicationIdentifier the identifier of the application
     * @param username the username of the merchant account
     * @param password the password of the merchant account
     * @param loginListener the {@link LoginListener}
     */
    public static void loginWithApplication(final Context context,
                                            final ProviderMode providerMode,
                                            final String applicationIdentifier,
                                            final String username,
                                            final String password,
                                            final LoginListener loginListener) {
        AndroidPlatformToolkit androidPlatformToolkit = new AndroidPlatformToolkit(ContextHelper.getAppContext(context));
        // A new account processor is made per call. The username is added to each callback, and
        // success passes the refresh token before the access token.
        ProviderHelper.createAccountProcessor(androidPlatformToolkit.getDeviceInformation(),
                androidPlatformToolkit.getAssetsLoader(),
                providerMode)
                .login(applicationIdentifier, username, password, new AccountProcessorLoginListener() {

            @Override
            public void success(String refreshToken, String accessToken) {
                loginListener.onLoginSuccessful(username, refreshToken, accessToken);
            }

            @Override
            public void failure(MposError error) {
                loginListener.onLoginFailure(username, error);
            }
        });
    }

    /**
     * Requests to reset the password of the merchant account specified by the given <code>usernameOrEmail</code> of the given <code>applicationIdentifier</code>.
     *
     * @param context the Android context. This could be your {@link android.app.Activity} for instance.
     * @param providerMode the {@link ProviderMode}
     * @param applicationIdentifier the identifier of the application
     * @param usernameOrEmail the username or email of the merchant account
     * @param passwordResetRequestListener the {@link PasswordResetRequestListener}
     */
    public static void requestPasswordResetForApplication(final Context context,
                                                          final ProviderMode providerMode,
                                                          final String applicationIdentifier,
                                                          final String usernameOrEmail,
                                                          final PasswordResetRequestListener passwordResetRequestListener) {
        AndroidPlatformToolkit androidPlatformToolkit = new AndroidPlatformToolkit(ContextHelper.getAppContext(context));
        // A new account processor is made per call, and the given usernameOrEmail is passed back
        // to both listener callbacks.
        ProviderHelper.createAccountProcessor(androidPlatformToolkit.getDeviceInformation(),
                androidPlatformToolkit.getAssetsLoader(),
                providerMode)
                .requestPasswordReset(applicationIdentifier, usernameOrEmail, new AccountProcessorPasswordResetRequestListener() {
            @Override
            public void success() {
                passwordResetRequestListener.onPasswordResetRequestSuccessful(usernameOrEmail);
            }

            @Override
            public void failure(MposError error) {
                passwordResetRequestListener.onPasswordResetRequestFailure(usernameOrEmail, error);
            }
        });
    }

    /**
     * Returns the version of the mp.pos sdk
     * @return version
     */
    public static String getVersion() {
        return SDK_VERSION;
    }
}
