/*
 * Holds the detailed state of a whitelisted reader: serial number, hardware revision, current
 * software, firmware and config versions, encryption and update status, a transaction counter and
 * terminal identifiers. It also records the firmware, software, configuration and encryption the
 * reader requires. It is a mutable bean with only getters and setters and no equality of its own.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.List;
import java.util.Map;

public class BackendWhiteListReaderDetailsDTO {


    String serialNo;
    String hardwareRevision;
    /**
     * requiredFirmware, requiredSoftware and requiredConfiguration share one type, each pairing a
     * version with a map of named files; any of them is null until set.
     */
    BackendWhiteListReaderRequiredEntitiesDTO requiredFirmware;
    String encryptionStatus;
    /**
     * requiredEncryption is a plain list of strings, not a structured version-and-files entry like
     * the other requirements.
     */
    List<String> requiredEncryption;
    BackendWhiteListReaderRequiredEntitiesDTO requiredSoftware;
    BackendWhiteListReaderRequiredEntitiesDTO requiredConfiguration;
    /**
     * Current versions and the transaction counter are kept as strings; nothing here parses them,
     * so any numeric or version ordering has to be done on the raw text.
     */
    String softwareVersion;
    String firmwareVersion;
    String transactionCounter;
    String configVersion;
    /**
     * terminalIds maps string keys to string values; nothing here checks or normalizes either
     * side.
     */
    Map<String, String> terminalIds;
    String updateStatus;



    public String getConfigVersion() {
        return configVersion;
    }

    public String getEncryptionStatus() {
        return encryptionStatus;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public BackendWhiteListReaderRequiredEntitiesDTO getRequiredConfiguration() {
        return requiredConfiguration;
    }

    public List<String> getRequiredEncryption() {
        return requiredEncryption;
    }

    public BackendWhiteListReaderRequiredEntitiesDTO getRequiredFirmware() {
        return requiredFirmware;
    }

    public BackendWhiteListReaderRequiredEntitiesDTO getRequiredSoftware() {
        return requiredSoftware;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it alter this object.
     */
    public Map<String, String> getTerminalIds() {
        return terminalIds;
    }

    public String getTransactionCounter() {
        return transactionCounter;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public void setEncryptionStatus(String encryptionStatus) {
        this.encryptionStatus = encryptionStatus;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setHardwareRevision(String hardwareRevision) {
        this.hardwareRevision = hardwareRevision;
    }

    public void setRequiredConfiguration(BackendWhiteListReaderRequiredEntitiesDTO requiredConfiguration) {
        this.requiredConfiguration = requiredConfiguration;
    }

    public void setRequiredEncryption(List<String> requiredEncryption) {
        this.requiredEncryption = requiredEncryption;
    }

    public void setRequiredFirmware(BackendWhiteListReaderRequiredEntitiesDTO requiredFirmware) {
        this.requiredFirmware = requiredFirmware;
    }

    public void setRequiredSoftware(BackendWhiteListReaderRequiredEntitiesDTO requiredSoftware) {
        this.requiredSoftware = requiredSoftware;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    /**
     * Stores the caller's map reference, so later changes the caller makes show through
     * getTerminalIds.
     */
    public void setTerminalIds(Map<String, String> terminalIds) {
        this.terminalIds = terminalIds;
    }

    public void setTransactionCounter(String transactionCounter) {
        this.transactionCounter = transactionCounter;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }
}
