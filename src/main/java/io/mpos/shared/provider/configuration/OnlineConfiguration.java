package io.mpos.shared.provider.configuration;

/**
 * The configuration fetched from the backend while online.
 */
public class OnlineConfiguration extends AbstractConfiguration {
}
