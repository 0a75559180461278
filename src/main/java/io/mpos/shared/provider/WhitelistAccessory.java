/*
 * Holds one accessory entry as a mutable record: identity, status, type, serial number, terminal
 * identifier and transaction counter are set by the constructor, and version strings, requirement
 * lists, encryption and update state are filled in later through setters or the add methods.
 * Requirement lists start as null and are created on the first add call, so their getters return
 * null until something is added or set. Equality and hashing use the same twelve fields, so two
 * entries that differ only in encryption status, required encryption, per-scheme terminal ids or
 * update status compare equal.
 */
package io.mpos.shared.provider;

import io.mpos.accessories.AccessoryType;
import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class WhitelistAccessory {

    private String mIdentifier;
    private String mStatus;
    private AccessoryType mType;
    private EncryptionStatus mEncryptionStatus;
    private String mSerialNumber;
    private String mTerminalIdentifier;
    private String mConfigurationVersion;
    private String mSoftwareVersion;
    private String mFirmwareVersion;
    /**
     * Configuration, software and firmware requirement lists stay null until an add method or a
     * setter assigns them; a list passed to a setter is stored as given, so later add calls append
     * to the caller's list.
     */
    private List<WhitelistAccessoryRequirement> mRequiredConfiguration;
    private List<WhitelistAccessoryRequirement> mRequiredSoftware;
    private List<WhitelistAccessoryRequirement> mRequiredFirmware;
    /**
     * Starts as an empty set and the setter replaces null with an empty set, so
     * getRequiredEncryption never returns null.
     */
    private EnumSet<RequiredEncryption> mRequiredEncryption = EnumSet.noneOf(RequiredEncryption.class);
    /**
     * Null when the constructor received no counter string; otherwise the parsed value.
     */
    private Integer mTransactionCounter;
    /**
     * Per-scheme terminal ids; null until setTerminalIds is called, and getTerminalId returns null
     * in that case.
     */
    private Map<PaymentDetailsScheme, String> mTerminalIds;
    private UpdateStatus mUpdateStatus;

    /**
     * The counter arrives as text and is parsed here, for example "42" becomes 42; a string that
     * Integer.valueOf cannot parse, such as "12a", makes the constructor throw
     * NumberFormatException.
     */
    public WhitelistAccessory(String serialNumber, String status, String identifier, AccessoryType type, String terminalIdentifier, String transactionCounter) {
        mIdentifier = identifier;
        mStatus = status;
        mType = type;
        mSerialNumber = serialNumber;
        mTerminalIdentifier = terminalIdentifier;

        if (transactionCounter != null)
            mTransactionCounter = Integer.valueOf(transactionCounter);
    }

    /**
     * Creating the list lazily keeps the field null for entries that never get a configuration
     * requirement; duplicates are kept, since ArrayList does not reject them.
     */
    public void addConfigRequirement(WhitelistAccessoryRequirement requirement) {
        if(mRequiredConfiguration == null)
            mRequiredConfiguration = new ArrayList<>();

        mRequiredConfiguration.add(requirement);
    }

    public void addFirmwareRequirement(WhitelistAccessoryRequirement requirement) {
        if(mRequiredFirmware == null)
            mRequiredFirmware = new ArrayList<>();

        mRequiredFirmware.add(requirement);
    }

    public void addSoftwareRequirement(WhitelistAccessoryRequirement requirement) {
        if(mRequiredSoftware == null)
            mRequiredSoftware = new ArrayList<>();

        mRequiredSoftware.add(requirement);
    }

    /**
     * Uses instanceof, so an instance of a subclass can compare equal to a WhitelistAccessory with
     * the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WhitelistAccessory)) return false;

        WhitelistAccessory that = (WhitelistAccessory) o;

        // Each check treats two null values as equal and a null against a non-null value as
        // different; requirement lists compare element by element in order, through
        // WhitelistAccessoryRequirement.equals.
        if (mConfigurationVersion != null ? !mConfigurationVersion.equals(that.mConfigurationVersion) : that.mConfigurationVersion != null)
            return false;
        if (mFirmwareVersion != null ? !mFirmwareVersion.equals(that.mFirmwareVersion) : that.mFirmwareVersion != null)
            return false;
        if (mIdentifier != null ? !mIdentifier.equals(that.mIdentifier) : that.mIdentifier != null)
            return false;
        // A list that was never created (null) does not equal an empty list, so adding and then
        // removing every requirement changes equality.
        if (mRequiredConfiguration != null ? !mRequiredConfiguration.equals(that.mRequiredConfiguration) : that.mRequiredConfiguration != null)
            return false;
        if (mRequiredFirmware != null ? !mRequiredFirmware.equals(that.mRequiredFirmware) : that.mRequiredFirmware != null)
            return false;
        if (mRequiredSoftware != null ? !mRequiredSoftware.equals(that.mRequiredSoftware) : that.mRequiredSoftware != null)
            return false;
        if (mSerialNumber != null ? !mSerialNumber.equals(that.mSerialNumber) : that.mSerialNumber != null)
            return false;
        if (mSoftwareVersion != null ? !mSoftwareVersion.equals(that.mSoftwareVersion) : that.mSoftwareVersion != null)
            return false;
        if (mStatus != null ? !mStatus.equals(that.mStatus) : that.mStatus != null)
            return false;
        if (mTerminalIdentifier != null ? !mTerminalIdentifier.equals(that.mTerminalIdentifier) : that.mTerminalIdentifier != null)
            return false;
        if (mTransactionCounter != null ? !mTransactionCounter.equals(that.mTransactionCounter) : that.mTransactionCounter != null)
            return false;
        // Enum constants are singletons, so reference comparison is enough here, and two null
        // types count as equal.
        return mType == that.mType;

    }

    public String getConfigurationVersion() {
        return mConfigurationVersion;
    }

    public EncryptionStatus getEncryptionStatus() {
        return mEncryptionStatus;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public List<WhitelistAccessoryRequirement> getRequiredConfiguration() {
        return mRequiredConfiguration;
    }

    public EnumSet<RequiredEncryption> getRequiredEncryption() {
        return mRequiredEncryption;
    }

    public List<WhitelistAccessoryRequirement> getRequiredFirmware() {
        return mRequiredFirmware;
    }

    public List<WhitelistAccessoryRequirement> getRequiredSoftware() {
        return mRequiredSoftware;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * Returns null both when no map was set and when the scheme has no entry, so callers cannot
     * tell those two cases apart.
     */
    public String getTerminalId(PaymentDetailsScheme scheme) {
        if (mTerminalIds != null && mTerminalIds.containsKey(scheme))
            return mTerminalIds.get(scheme);
        else
            return null;
    }

    public String getTerminalIdentifier() {
        return mTerminalIdentifier;
    }

    public Map<PaymentDetailsScheme, String> getTerminalIds() {
        return mTerminalIds;
    }

    public Integer getTransactionCounter() {
        return mTransactionCounter;
    }

    public AccessoryType getType() {
        return mType;
    }

    public UpdateStatus getUpdateStatus() {
        return mUpdateStatus;
    }

    /**
     * Combines the same fields that equals compares, each null counting as 0, so equal objects
     * give equal hashes; with every field null the result is 0.
     */
    @Override
    public int hashCode() {
        int result = mIdentifier != null ? mIdentifier.hashCode() : 0;
        result = 31 * result + (mStatus != null ? mStatus.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mSerialNumber != null ? mSerialNumber.hashCode() : 0);
        result = 31 * result + (mTerminalIdentifier != null ? mTerminalIdentifier.hashCode() : 0);
        result = 31 * result + (mConfigurationVersion != null ? mConfigurationVersion.hashCode() : 0);
        result = 31 * result + (mSoftwareVersion != null ? mSoftwareVersion.hashCode() : 0);
        result = 31 * result + (mFirmwareVersion != null ? mFirmwareVersion.hashCode() : 0);
        result = 31 * result + (mTransactionCounter != null ? mTransactionCounter.hashCode() : 0);

        // List hash codes depend on element order and on each requirement's own hashCode, matching
        // the ordered list comparison in equals.
        result = 31 * result + (mRequiredSoftware != null ? mRequiredSoftware.hashCode() : 0);
        result = 31 * result + (mRequiredConfiguration != null ? mRequiredConfiguration.hashCode() : 0);
        result = 31 * result + (mRequiredFirmware != null ? mRequiredFirmware.hashCode() : 0);
        return result;
    }

    public void setConfigurationVersion(String configurationVersion) {
        mConfigurationVersion = configurationVersion;
    }

    public void setEncryptionStatus(EncryptionStatus encryptionStatus) {
        mEncryptionStatus = encryptionStatus;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    public void setRequiredConfiguration(List<WhitelistAccessoryRequirement> requiredConfiguration) {
        mRequiredConfiguration = requiredConfiguration;
    }

    /**
     * Passing null resets the requirement to "no encryption required" instead of storing null.
     */
    public void setRequiredEncryption(EnumSet<RequiredEncryption> requiredEncryption) {
        mRequiredEncryption = requiredEncryption != null ? requiredEncryption : EnumSet.noneOf(RequiredEncryption.class);
    }

    public void setRequiredFirmware(List<WhitelistAccessoryRequirement> requiredFirmware) {
        mRequiredFirmware = requiredFirmware;
    }

    public void setRequiredSoftware(List<WhitelistAccessoryRequirement> requiredSoftware) {
        mRequiredSoftware = requiredSoftware;
    }

    public void setSoftwareVersion(String softwareVersion) {
        mSoftwareVersion = softwareVersion;
    }

    public void setTerminalIds(Map<PaymentDetailsScheme, String> terminalIds) {
        mTerminalIds = terminalIds;
    }

    public void setTransactionCounter(Integer transactionCounter) {
        mTransactionCounter = transactionCounter;
    }

    public void setUpdateStatus(UpdateStatus updateStatus) {
        mUpdateStatus = updateStatus;
    }

    /**
     * Not part of equals or hashCode, so changing this status on an entry keeps it equal to its
     * earlier state.
     */
    public enum EncryptionStatus {UNKNOWN, OK, INVALID}

    public enum RequiredEncryption {SRED, PIN, GENERIC}

    /**
     * Like the encryption status, this value plays no part in equality or hashing.
     */
    public enum UpdateStatus {UNKNOWN, DEVICE_PERFORMS_CHECK, OK, INVALID}
}
