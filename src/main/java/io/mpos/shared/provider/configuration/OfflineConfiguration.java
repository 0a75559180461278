package io.mpos.shared.provider.configuration;

/**
 * The configuration stored for offline processing; it is only usable with an active token.
 */
public class OfflineConfiguration extends AbstractConfiguration {

    @Override
    public boolean isConfigured() {
        // Stored processing options alone are not enough. Without an active token the offline
        // configuration counts as unconfigured.
        return super.isConfigured() && getActiveToken() != null;
    }
}
