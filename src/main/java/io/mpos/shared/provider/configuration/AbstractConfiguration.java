package io.mpos.shared.provider.configuration;

import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.provider.WhitelistAccessory;
import io.mpos.shared.util.Pair;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Mutable holder of a configuration; the online and the offline configuration differ only in how
 * they are filled.
 */
public abstract class AbstractConfiguration implements Configuration {

    private ProcessingOptionsContainer mProcessingOptionsContainer;
    private Set<WhitelistAccessory> mWhitelistAccessories;
    private MerchantDetails mMerchantDetails;
    private ConfigurationToken mActiveToken;
    private List<ConfigurationToken> mDeprecatedTokens;

    @Override
    public ProcessingOptionsContainer getProcessingOptionsContainer() {
        return mProcessingOptionsContainer;
    }

    public void setProcessingOptionsContainer(ProcessingOptionsContainer processingOptionsContainer) {
        mProcessingOptionsContainer = processingOptionsContainer;
    }

    @Override
    public Set<WhitelistAccessory> getWhitelistAccessories() {
        return mWhitelistAccessories;
    }

    public void setWhitelistAccessories(Set<WhitelistAccessory> whitelistAccessories) {
        mWhitelistAccessories = whitelistAccessories;
    }

    @Override
    public MerchantDetails getMerchantDetails() {
        return mMerchantDetails;
    }

    public void setMerchantDetails(MerchantDetails merchantDetails) {
        mMerchantDetails = merchantDetails;
    }

    @Override
    public ConfigurationToken getActiveToken() {
        return mActiveToken;
    }

    public void setActiveToken(ConfigurationToken activeToken) {
        mActiveToken = activeToken;
    }

    @Override
    public List<ConfigurationToken> getDeprecatedTokens() {
        return mDeprecatedTokens;
    }

    public void setDeprecatedTokens(List<ConfigurationToken> deprecatedTokens) {
        mDeprecatedTokens = deprecatedTokens;
    }

    @Override
    public boolean isConfigured() {
        // Only the processing options decide this. The whitelist, merchant details and tokens may
        // still be null while this returns true.
        return mProcessingOptionsContainer != null;
    }

    /**
     * Takes over every part of the given configuration.
     */
    public void setWith(Configuration configuration) {
        // Stores exactly what the getters return. No copies are made here, and null parts stay
        // null.
        mProcessingOptionsContainer = configuration.getProcessingOptionsContainer();
        mWhitelistAccessories = configuration.getWhitelistAccessories();
        mMerchantDetails = configuration.getMerchantDetails();
        mActiveToken = configuration.getActiveToken();
        mDeprecatedTokens = configuration.getDeprecatedTokens();
    }

    /**
     * Drops every part, so the configuration has to be loaded again before it is used.
     */
    public void invalidate() {
        // Clearing the processing options is what makes isConfigured return false.
        mProcessingOptionsContainer = null;
        mWhitelistAccessories = null;
        mMerchantDetails = null;
        mActiveToken = null;
        mDeprecatedTokens = null;
    }

    /**
     * Looks the accessory up in the whitelist by its serial number (and its type, where both sides
     * know it).
     *
     * @return the matching entries, or an error if no entry matches (a missing whitelist counts as
     * an empty one, as an empty whitelist is stored as none)
     */
    public Pair<Set<WhitelistAccessory>, MposError> getWhitelistAccessoryForAccessory(PaymentAccessory accessory) {
        // A null whitelist is treated as an empty one, so the lookup fails with
        // ACCESSORY_NOT_WHITELISTED and does not throw.
        Set<WhitelistAccessory> whitelistAccessories = mWhitelistAccessories != null ? mWhitelistAccessories : Collections.<WhitelistAccessory>emptySet();
        AccessoryDetails details = accessory.getAccessoryDetails();
        // Without details or a serial number nothing can match. The error message then reads
        // "Accessory null is not whitelisted".
        String serialNumber = details != null ? details.getSerialNumber() : null;
        // The set keeps insertion order. Several entries can match the same serial number when
        // their types differ or are unknown.
        Set<WhitelistAccessory> matches = new LinkedHashSet<>();
        for (WhitelistAccessory whitelistAccessory : whitelistAccessories) {
            // An unknown type on either side matches any type. Only two known types that differ
            // exclude an entry, and types are compared by identity.
            boolean typeMatches = whitelistAccessory.getType() == null || accessory.getType() == null || whitelistAccessory.getType() == accessory.getType();
            if (serialNumber != null && serialNumber.equals(whitelistAccessory.getSerialNumber()) && typeMatches) {
                matches.add(whitelistAccessory);
            }
        }
        if (matches.isEmpty()) {
            // Exactly one side of the pair is set: the matches on success, the error otherwise.
            return new Pair<Set<WhitelistAccessory>, MposError>(null, new DefaultMposError(ErrorType.ACCESSORY_NOT_WHITELISTED, "Accessory " + serialNumber + " is not whitelisted"));
        }
        return new Pair<Set<WhitelistAccessory>, MposError>(matches, null);
    }
}
