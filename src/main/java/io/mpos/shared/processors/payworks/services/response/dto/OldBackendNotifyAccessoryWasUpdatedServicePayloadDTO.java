/*
 * Carries what was updated on an accessory, namely new firmware, software and config versions and
 * whether keys were updated, as a mutable bean built either empty or with all four values.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class OldBackendNotifyAccessoryWasUpdatedServicePayloadDTO {

    private String firmwareVersion;
    private boolean didUpdateKeys;
    private String softwareVersion;
    private String configVersion;

    /**
     * Leaves didUpdateKeys false and the three version strings null until the setters run.
     */
    public OldBackendNotifyAccessoryWasUpdatedServicePayloadDTO() {
    }

    /**
     * Parameters come in a different order from the fields, with didUpdateKeys first and then the
     * firmware, software and config versions, so positional callers must follow this signature.
     */
    public OldBackendNotifyAccessoryWasUpdatedServicePayloadDTO(
            boolean didUpdateKeys, String firmwareVersion, String softwareVersion, String configVersion) {
        this.firmwareVersion = firmwareVersion;
        this.didUpdateKeys = didUpdateKeys;
        this.softwareVersion = softwareVersion;
        this.configVersion = configVersion;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public boolean isDidUpdateKeys() {
        return didUpdateKeys;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public void setDidUpdateKeys(boolean didUpdateKeys) {
        this.didUpdateKeys = didUpdateKeys;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }
}
