/*
 * Base for the provider operation groups; it keeps the Provider that each subclass is built with.
 */
package io.mpos.operations;

import io.mpos.provider.Provider;

public abstract class ProviderOperations {
    protected Provider provider;

    public ProviderOperations(Provider provider) {
        this.provider = provider;
    }
}
