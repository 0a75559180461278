/*
 * Couchbase Lite Context wrapper that places database files under a per-mode, per-merchant offline
 * folder and reports the network as unreachable, forwarding the remaining calls to the wrapped
 * context.
 */
package io.mpos.storage.couchbase;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import io.mpos.provider.ProviderOptions;

import java.io.File;

public class OfflineContext implements Context {
    private final Context context;
    private final ProviderOptions options;

    public OfflineContext(Context context, ProviderOptions options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public File getFilesDir() {
        // The result is base/offline/provider mode name/merchant identifier, so each mode and
        // merchant pair gets its own storage directory.
        String basePath = this.context.getFilesDir().getPath();
        String appendPath = "offline" + File.separator + this.options.getProviderMode().name() + File.separator + this.options.getMerchantIdentifier();
        return new File(basePath, appendPath);
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        // A fresh manager is returned on each call; it reports offline, and its listening methods
        // do nothing.
        return new OfflineReachabilityManager();
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return this.context.getSQLiteStorageEngineFactory();
    }

    @Override
    public File getTempDir() {
        return this.context.getTempDir();
    }

    @Override
    public String getUserAgent() {
        return this.context.getUserAgent();
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        // A manager set here goes to the wrapped context, while the getter above ignores it.
        this.context.setNetworkReachabilityManager(networkReachabilityManager);
    }

    private class OfflineReachabilityManager extends NetworkReachabilityManager {
        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public void startListening() {
        }

        @Override
        public void stopListening() {
        }
    }
}
