/*
 * Bundles the result of an accessory update notification: encryption state plus firmware, software
 * and configuration component records. Each component record holds an updated flag, a server
 * version and an array of items, and each item carries a name, version, hash and signature. The
 * outer object is filled either all at once through its four-argument constructor or field by
 * field through setters. Arrays are stored and returned as the same references, not as copies.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendNotifyAccessoryWasUpdatedServicePayloadDTO {
    private EncryptionInformationDTO encryption;
    private ComponentInformationDTO firmware;
    private ComponentInformationDTO software;
    private ComponentInformationDTO configuration;

    public BackendNotifyAccessoryWasUpdatedServicePayloadDTO() {
    }

    /**
     * Any argument may be null and is stored unchecked, so the getter for that component then
     * returns null.
     */
    public BackendNotifyAccessoryWasUpdatedServicePayloadDTO(EncryptionInformationDTO encryption, ComponentInformationDTO firmware, ComponentInformationDTO software, ComponentInformationDTO configuration) {
        this.encryption = encryption;
        this.firmware = firmware;
        this.software = software;
        this.configuration = configuration;
    }

    public ComponentInformationDTO getConfiguration() {
        return configuration;
    }

    public EncryptionInformationDTO getEncryption() {
        return encryption;
    }

    public ComponentInformationDTO getFirmware() {
        return firmware;
    }

    public ComponentInformationDTO getSoftware() {
        return software;
    }

    public void setConfiguration(ComponentInformationDTO configuration) {
        this.configuration = configuration;
    }

    public void setEncryption(EncryptionInformationDTO encryption) {
        this.encryption = encryption;
    }

    public void setFirmware(ComponentInformationDTO firmware) {
        this.firmware = firmware;
    }

    public void setSoftware(ComponentInformationDTO software) {
        this.software = software;
    }

    /**
     * There is no no-argument constructor, so an item must be built with all four values at once;
     * the setters only replace values afterwards.
     */
    public static class ConfigurationInformationDTO {
        private String name;
        private String version;
        private String hash;
        private String signature;

        public ConfigurationInformationDTO(String name, String version, String hash, String signature) {
            this.name = name;
            this.version = version;
            this.hash = hash;
            this.signature = signature;
        }

        public String getHash() {
            return hash;
        }

        public String getName() {
            return name;
        }

        public String getSignature() {
            return signature;
        }

        public String getVersion() {
            return version;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    public static class EncryptionInformationDTO {
        /**
         * Kept by reference, so changes a caller makes to the array after setAvailable show
         * through getAvailable.
         */
        private String[] available;
        /**
         * Defaults to false until set.
         */
        private boolean updated;

        public String[] getAvailable() {
            return available;
        }

        public boolean isUpdated() {
            return updated;
        }

        public void setAvailable(String[] available) {
            this.available = available;
        }

        public void setUpdated(boolean updated) {
            this.updated = updated;
        }
    }

    /**
     * One type describes firmware, software and configuration alike; only the outer field that
     * holds it tells them apart.
     */
    public static class ComponentInformationDTO {
        /**
         * Null until setItems is called. Firmware and software components also hold
         * ConfigurationInformationDTO items.
         */
        private ConfigurationInformationDTO[] items;
        private String serverVersion;
        /**
         * Defaults to false when never set, and does not depend on serverVersion.
         */
        private boolean updated;

        public ConfigurationInformationDTO[] getItems() {
            return items;
        }

        public String getServerVersion() {
            return serverVersion;
        }

        public boolean isUpdated() {
            return updated;
        }

        public void setItems(ConfigurationInformationDTO[] items) {
            this.items = items;
        }

        public void setServerVersion(String serverVersion) {
            this.serverVersion = serverVersion;
        }

        public void setUpdated(boolean updated) {
            this.updated = updated;
        }
    }
}
