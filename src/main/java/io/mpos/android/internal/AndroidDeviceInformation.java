package io.mpos.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import io.mpos.Mpos;
import io.mpos.platform.DeviceInformation;
import io.mpos.platform.SdkInformation;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the Android device the SDK runs on.
 */
class AndroidDeviceInformation implements DeviceInformation {

    private final Context mContext;
    private final com.couchbase.lite.Context mCouchbaseContext;

    AndroidDeviceInformation(Context context) {
        mContext = context;
        // Built once here, so getCouchbaseContext always hands back this same instance.
        mCouchbaseContext = new AndroidCouchbaseContext(context);
    }

    /**
     * Lint flags reads of device identifiers. This value is the per-device ANDROID_ID from the
     * secure settings, and the settings lookup returns null when it is absent.
     */
    @SuppressLint("HardwareIds")
    @Override
    public String getDeviceIdentifier() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getDeviceName() {
        return Build.MODEL;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getOperatingSystem() {
        return "Android";
    }

    @Override
    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public SdkInformation getSdkInformation() {
        return new SdkInformation(Mpos.getVersion());
    }

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * A new format per call, since SimpleDateFormat is not thread safe. Times are written in UTC.
     */
    @Override
    public DateFormat getISO8601DateFormat() {
        // The pattern writes a literal 'Z', so the output is correct only because the next line
        // sets the zone to UTC. Locale.US keeps the digits ASCII whatever the default locale is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * TLS 1.2 is available from API level 16 on.
     */
    @Override
    public boolean supportsTls12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public File getCacheDirectory() {
        // The system may clear this directory when storage runs low, so its files must be
        // re-creatable.
        return mContext.getCacheDir();
    }

    /**
     * Large downloads such as firmware are streamed to files instead of being kept in the small
     * app heap.
     */
    @Override
    public boolean isFileCacheRequired() {
        return true;
    }

    @Override
    public com.couchbase.lite.Context getCouchbaseContext() {
        return mCouchbaseContext;
    }
}
