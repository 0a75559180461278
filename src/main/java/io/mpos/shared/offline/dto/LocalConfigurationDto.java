/*
 * Holds a configuration stored locally and bound through Jackson: an active token, deprecated
 * tokens, merchant details, processing options and whitelisted readers. equals and hashCode cover
 * all five fields with null-safe checks, so two instances are equal only when each field is null
 * on both sides or equal.
 */
package io.mpos.shared.offline.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.mpos.shared.processors.payworks.services.offline.dto.BackendConfigurationMerchantDetailsDTO;
import io.mpos.shared.processors.payworks.services.offline.dto.BackendConfigurationTokenDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendProcessingOptionsDTO;
import io.mpos.shared.processors.payworks.services.response.dto.BackendWhiteListReaderDTO;

import java.util.List;

/**
 * JSON properties that have no matching field are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalConfigurationDto {

    private BackendConfigurationTokenDTO active;
    /**
     * May be null as well as empty, and equals treats those two cases as different.
     */
    private List<BackendConfigurationTokenDTO> deprecated;
    private BackendConfigurationMerchantDetailsDTO merchantDetails;
    private BackendProcessingOptionsDTO processingOptions;
    private List<BackendWhiteListReaderDTO> whitelistReaders;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        LocalConfigurationDto that = (LocalConfigurationDto) o;

        if (active != null ? !active.equals(that.active) : that.active != null) return false;
        if (deprecated != null ? !deprecated.equals(that.deprecated) : that.deprecated != null) return false;
        if (merchantDetails != null ? !merchantDetails.equals(that.merchantDetails) : that.merchantDetails != null)
            return false;
        if (processingOptions != null ? !processingOptions.equals(that.processingOptions) : that.processingOptions != null)
            return false;
        // The double negation returns true only when whitelistReaders match under the same
        // null-safe rule used for the other fields.
        return !(whitelistReaders != null ? !whitelistReaders.equals(that.whitelistReaders) : that.whitelistReaders != null);

    }

    public BackendConfigurationTokenDTO getActive() {
        return active;
    }

    public List<BackendConfigurationTokenDTO> getDeprecated() {
        return deprecated;
    }

    public BackendConfigurationMerchantDetailsDTO getMerchantDetails() {
        return merchantDetails;
    }

    public BackendProcessingOptionsDTO getProcessingOptions() {
        return processingOptions;
    }

    public List<BackendWhiteListReaderDTO> getWhitelistReaders() {
        return whitelistReaders;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields in the same order as equals, with 31 as the multiplier and
        // 0 for null, so equal objects give equal hashes. Keep the two methods in step when adding
        // a field.
        int result = active != null ? active.hashCode() : 0;
        result = 31 * result + (deprecated != null ? deprecated.hashCode() : 0);
        result = 31 * result + (merchantDetails != null ? merchantDetails.hashCode() : 0);
        result = 31 * result + (processingOptions != null ? processingOptions.hashCode() : 0);
        result = 31 * result + (whitelistReaders != null ? whitelistReaders.hashCode() : 0);
        return result;
    }

    public void setActive(BackendConfigurationTokenDTO active) {
        this.active = active;
    }

    public void setDeprecated(List<BackendConfigurationTokenDTO> deprecated) {
        this.deprecated = deprecated;
    }

    public void setMerchantDetails(BackendConfigurationMerchantDetailsDTO merchantDetails) {
        this.merchantDetails = merchantDetails;
    }

    public void setProcessingOptions(BackendProcessingOptionsDTO processingOptions) {
        this.processingOptions = processingOptions;
    }

    public void setWhitelistReaders(List<BackendWhiteListReaderDTO> whitelistReaders) {
        this.whitelistReaders = whitelistReaders;
    }

    @Override
    public String toString() {
        // Relies on each field's own toString, so nested DTOs print however they define it.
        return "LocalConfigurationDto{" +
                "active=" + active +
                ", deprecated=" + deprecated +
                ", merchantDetails=" + merchantDetails +
                ", processingOptions=" + processingOptions +
                ", whitelistReaders=" + whitelistReaders +
                '}';
    }
}
