/*
 * Carries processing identifiers for a transaction: a session identifier, an identifier, a
 * timestamp and a map of additional information. The two-argument constructor starts with no
 * session and an empty, mutable HashMap. The no-argument constructor leaves every field null.
 * mergeWithProcessingDetails takes only the identifiers from a later update.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.ProcessingDetails;

import java.util.HashMap;
import java.util.Map;

public class DefaultProcessingDetails implements ProcessingDetails {
    private String mSessionIdentifier;
    private String mIdentifier;
    private String mTimestamp;
    private Map<String,Object> mAdditionalInformation;

    public DefaultProcessingDetails() {
    }

    public DefaultProcessingDetails(String sessionIdentifier, String identifier, String timestamp, Map<String, Object> additionalInformation) {
        this.mSessionIdentifier = sessionIdentifier;
        this.mIdentifier = identifier;
        this.mTimestamp = timestamp;
        this.mAdditionalInformation = additionalInformation;
    }

    public DefaultProcessingDetails(String identifier, String timestamp) {
        this.mIdentifier = identifier;
        this.mTimestamp = timestamp;
        this.mSessionIdentifier = null;
        this.mAdditionalInformation = new HashMap<>();
    }

    @Override
    public Map<String, Object> getAdditionalInformation() {
        // Returns the stored map itself, which is null when the no-argument constructor was used
        // and nothing else set it.
        return mAdditionalInformation;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getSessionIdentifier() {
        return this.mSessionIdentifier;
    }

    @Override
    public String getTimestamp() {
        return mTimestamp;
    }

    /**
     * Merges only the session identifier and the identifier, each only when the update's value is
     * non-null. The timestamp and additional information stay unchanged, and
     * shouldKeepCreatedAndFinished is not read.
     */
    public void mergeWithProcessingDetails(ProcessingDetails details, boolean shouldKeepCreatedAndFinished) {
        if (details.getSessionIdentifier() != null) {
            mSessionIdentifier = details.getSessionIdentifier();
        }

        if (details.getIdentifier() != null) {
            mIdentifier = details.getIdentifier();
        }
    }

    @Override
    public String toString() {
        return "DefaultProcessingDetails{" +
                "mSessionIdentifier='" + mSessionIdentifier + '\'' +
                ", mIdentifier='" + mIdentifier + '\'' +
                ", mTimestamp=" + mTimestamp +
                ", mAdditionalInformation=" + mAdditionalInformation +
                '}';
    }
}
