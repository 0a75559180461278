package io.mpos.platform;

/**
 * Describes the SDK build that is running.
 */
public class SdkInformation {

    private final String version;

    /**
     * The version is fixed at construction; there is no setter.
     */
    public SdkInformation(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
