package io.mpos.platform;

import com.couchbase.lite.Context;

import java.io.File;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Describes the device and the platform the SDK runs on.
 */
public interface DeviceInformation {

    /**
     * @return the identifier of this device installation
     */
    String getDeviceIdentifier();

    String getDeviceName();

    String getManufacturer();

    /**
     * @return the name of the operating system
     */
    String getOperatingSystem();

    /**
     * @return the version of the operating system
     */
    String getVersion();

    /**
     * Version of the running SDK, unlike getVersion, which is the operating system's.
     */
    SdkInformation getSdkInformation();

    /**
     * The device locale; texts follow LocalizationToolbox.getLocale, which can be set separately.
     */
    Locale getLocale();

    /**
     * @return the date format for ISO 8601 timestamps, e.g. 2016-01-31T12:00:00.000Z
     */
    DateFormat getISO8601DateFormat();

    /**
     * @return whether the device supports TLS 1.2 connections
     */
    boolean supportsTls12();

    /**
     * @return the directory for temporary files
     */
    File getCacheDirectory();

    /**
     * @return whether large downloads must be held in a file instead of in memory
     */
    boolean isFileCacheRequired();

    /**
     * @return the context for the local database
     */
    Context getCouchbaseContext();
}
