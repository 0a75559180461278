/*
 * Asynchronous read, write and removal of a single stored Configuration, each reporting its
 * outcome through a Callback rather than a return value.
 */
package io.mpos.storage2;

import io.mpos.net.tls.Callback;
import io.mpos.shared.provider.configuration.Configuration;

public interface ConfigurationStorage {

    void getConfiguration(Callback<Configuration> callback);

    void setConfiguration(Configuration config, Callback<Void> callback);

    void deleteConfiguration(Callback<Void> callback);
}
