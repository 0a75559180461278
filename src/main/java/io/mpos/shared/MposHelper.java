package io.mpos.shared;

import io.mpos.provider.Provider;
import io.mpos.provider.ProviderOptionsFactory;
import io.mpos.shared.provider.DefaultProviderOptionsFactory;

/**
 * Static access point for one shared Provider reference and for new options factories.
 */
public class MposHelper {

    private static Provider sharedProvider;

    /**
     * Clears the reference to the so called "shared" Provider.
     */
    public static void clearSharedProvider() {
        sharedProvider = null;
    }

    /**
     * Returns a new {@link io.mpos.provider.ProviderOptionsFactory} instance.
     *
     * @return a new {@link io.mpos.provider.ProviderOptionsFactory} object
     */
    public static ProviderOptionsFactory getProviderOptionsFactory() {
        // Each call builds a fresh factory; instances are never shared between callers.
        return new DefaultProviderOptionsFactory();
    }

    /**
     * Returns the reference to the so called "shared" Provider.
     *
     * @return the shared {@link io.mpos.provider.Provider} object, or null if none is set
     */
    public static Provider getSharedProvider() {
        return sharedProvider;
    }

    /**
     * Sets the reference to the so called "shared" Provider.
     *
     * @param provider instance of the shared {@link io.mpos.provider.Provider} object, must not be null
     */
    public static void setSharedProvider(Provider provider) {
        // Null is rejected so that clearing goes only through clearSharedProvider;
        // getSharedProvider returns null only before the first set or after a clear.
        if (provider == null) {
            throw new IllegalArgumentException("The sharedProvider reference must not be null");
        }
        sharedProvider = provider;
    }

}
