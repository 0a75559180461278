/*
 * Groups the progress of the four update parts, firmware, software, configuration and encryption,
 * into one object that is passed with configurePayment once an update is done. Every field stays
 * null until set, and the getters return the held objects, so callers change them in place.
 */
package io.mpos.accessory.update;

public class UpdateProgress {

    private EncryptionRequirement encryption;
    private RequirementSet firmware;
    private RequirementSet software;
    private RequirementSet configuration;

    public EncryptionRequirement getEncryption() {
        return encryption;
    }

    public void setFirmware(RequirementSet firmware) {
        this.firmware = firmware;
    }
    public void setEncryption(EncryptionRequirement encryption) {
        this.encryption = encryption;
    }
    public RequirementSet getFirmware() {
        return firmware;
    }

    public void setSoftware(RequirementSet software) {
        this.software = software;
    }

    public RequirementSet getSoftware() {
        return software;
    }

    public void setConfiguration(RequirementSet configuration) {
        this.configuration = configuration;
    }

    public RequirementSet getConfiguration() {
        return configuration;
    }

}
