/*
 * Records the processing details of a transaction: an identifier, a status, a string timestamp,
 * and a session given by an identifier and a creation Date. equals and hashCode both cover all
 * five fields. Instances can therefore serve as keys in hashed collections, provided they are not
 * changed while stored.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import java.util.Date;

public class BackendProcessingDetailsDTO {

    String identifier;

    /**
     * The Date is stored by reference, so changing it through the caller's handle or through
     * getSessionCreated alters this object's equality and hash code.
     */
    Date sessionCreated;

    String sessionIdentifier;

    String status;

    /**
     * Held as plain text, so two timestamps for the same moment written in different formats
     * compare unequal.
     */
    String timestamp;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendProcessingDetailsDTO that = (BackendProcessingDetailsDTO) o;

        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) return false;
        // Date equality compares millisecond values, so two separate Date objects for the same
        // instant count as equal.
        if (sessionCreated != null ? !sessionCreated.equals(that.sessionCreated) : that.sessionCreated != null)
            return false;
        if (sessionIdentifier != null ? !sessionIdentifier.equals(that.sessionIdentifier) : that.sessionIdentifier != null)
            return false;
        if (status != null ? !status.equals(that.status) : that.status != null) return false;
        if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null) return false;

        return true;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Date getSessionCreated() {
        return sessionCreated;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public String getStatus() {
        return status;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        // Folds timestamp, sessionCreated, sessionIdentifier, status and identifier in that order;
        // with all fields null the result is 0.
        int result = timestamp != null ? timestamp.hashCode() : 0;
        result = 31 * result + (sessionCreated != null ? sessionCreated.hashCode() : 0);
        result = 31 * result + (sessionIdentifier != null ? sessionIdentifier.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        return result;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setSessionCreated(Date sessionCreated) {
        this.sessionCreated = sessionCreated;
    }

    public void setSessionIdentifier(String sessionIdentifier) {
        this.sessionIdentifier = sessionIdentifier;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "BackendProcessingDetailsDTO{" +
                "timestamp='" + timestamp + '\'' +
                ", sessionCreated=" + sessionCreated +
                ", sessionIdentifier='" + sessionIdentifier + '\'' +
                ", status='" + status + '\'' +
                ", identifier='" + identifier + '\'' +
                '}';
    }
}
