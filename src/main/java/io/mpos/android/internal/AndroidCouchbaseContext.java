/*
 * Gives the storage library what it needs from Android. Files and temporary data go to the app's
 * files and cache directories. Network reachability comes from connectivity broadcasts through an
 * inner manager that uses the same Android context. The storage engine factory is null, and the
 * user agent names the Android release and model.
 */
package io.mpos.android.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

/**
 * The storage context on Android: the app's files and cache directories, and reachability from
 * the connectivity service.
 */
class AndroidCouchbaseContext implements com.couchbase.lite.Context {

    /**
     * Supplies the directories, registers and unregisters the broadcast receiver, and looks up the
     * connectivity service.
     */
    private final Context mContext;
    /**
     * Starts as the connectivity-based manager and is not final, so the storage library can swap
     * it through the setter.
     */
    private NetworkReachabilityManager mReachabilityManager;

    AndroidCouchbaseContext(Context context) {
        mContext = context;
        mReachabilityManager = new ConnectivityReachabilityManager();
    }

    @Override
    public File getFilesDir() {
        return mContext.getFilesDir();
    }

    @Override
    public File getTempDir() {
        return mContext.getCacheDir();
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        mReachabilityManager = networkReachabilityManager;
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        return mReachabilityManager;
    }

    /**
     * The SDK stores its collections with the ForestDB engine, so no SQLite engine is offered.
     */
    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return null;
    }

    @Override
    public String getUserAgent() {
        // Built on each call from the OS release and device model, so it needs no caching.
        return "CouchbaseLite/1.4.1 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * Not static, so it can use mContext from the enclosing instance to register receivers and
     * look up services.
     */
    private class ConnectivityReachabilityManager extends NetworkReachabilityManager {

        /**
         * Each connectivity broadcast is answered by reading the current state through isOnline,
         * not from the intent's extras. Listeners then hear whether the network is reachable or
         * not.
         */
        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isOnline()) {
                    notifyListenersNetworkReachable();
                } else {
                    notifyListenersNetworkUneachable();
                }
            }
        };
        /**
         * Guards both directions: a second start would register the receiver twice, and
         * unregistering a receiver that is not registered makes Android throw
         * IllegalArgumentException.
         */
        private boolean mListening;

        /**
         * Synchronized together with stopListening, so a concurrent start and stop cannot both see
         * the same flag value.
         */
        @Override
        public synchronized void startListening() {
            if (!mListening) {
                mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                mListening = true;
            }
        }

        @Override
        public synchronized void stopListening() {
            if (mListening) {
                mContext.unregisterReceiver(mReceiver);
                mListening = false;
            }
        }

        @Override
        public boolean isOnline() {
            // If the service lookup returns null, or there is no active network, the device counts
            // as offline, not as an error.
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            return info != null && info.isConnected();
        }
    }
}
