package io.mpos.provider;

/**
 * A {@link Provider} whose backend credentials can be read and replaced.
 */
public interface ProviderWithServerSubsystem extends Provider {

    ProviderOptions getProviderOptions();

    /**
     * Mode, credentials and allowed actions are replaced together as one object.
     */
    void setProviderOptions(ProviderOptions providerOptions);
}
