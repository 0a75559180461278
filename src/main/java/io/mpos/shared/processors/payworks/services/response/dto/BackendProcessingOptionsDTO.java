/*
 * Carries card processing options: behavior and feature lists, a version string, default settings
 * per key, and scheme settings nested one map level deeper. Each scheme setting holds a cvm value,
 * a status, a noCvmLimit amount and a fallback record, which has its own status and required retry
 * count. None of these classes override equals or hashCode, so instances compare by identity.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.mpos.shared.processors.payworks.services.response.AmountJsonSerializer;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public class BackendProcessingOptionsDTO {
    private List<String> behavior;
    /**
     * Maps a string key straight to a scheme setting. schemes adds one more string key level
     * before the same type, so a lookup there takes two keys, outer first, then inner.
     */
    private Map<String, BackendProcessingOptionsSchemeDTO> defaults;
    private List<String> features;
    private Map<String, Map<String, BackendProcessingOptionsSchemeDTO>> schemes;
    private String version;

    public List<String> getBehavior() {
        return behavior;
    }

    public Map<String, BackendProcessingOptionsSchemeDTO> getDefaults() {
        return defaults;
    }

    public List<String> getFeatures() {
        return features;
    }

    public Map<String, Map<String, BackendProcessingOptionsSchemeDTO>> getSchemes() {
        return schemes;
    }

    public String getVersion() {
        return version;
    }

    public void setBehavior(List<String> behavior) {
        this.behavior = behavior;
    }

    public void setDefaults(Map<String, BackendProcessingOptionsSchemeDTO> defaults) {
        this.defaults = defaults;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }

    public void setSchemes(Map<String, Map<String, BackendProcessingOptionsSchemeDTO>> schemes) {
        this.schemes = schemes;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public static class BackendProcessingOptionsSchemeDTO {

        String cvm;

        BackendProcessingOptionsSchemeFallbackDTO fallback;

        /**
         * Written to JSON through AmountJsonSerializer instead of Jackson's default BigDecimal
         * handling; the other fields use the defaults.
         */
        @JsonSerialize(using = AmountJsonSerializer.class)
        private BigDecimal noCvmLimit;

        String status;

        public String getCvm() {
            return cvm;
        }

        public BackendProcessingOptionsSchemeFallbackDTO getFallback() {
            return fallback;
        }

        public BigDecimal getNoCvmLimit() {
            return noCvmLimit;
        }

        public String getStatus() {
            return status;
        }

        public void setCvm(String cvm) {
            this.cvm = cvm;
        }

        public void setFallback(BackendProcessingOptionsSchemeFallbackDTO fallback) {
            this.fallback = fallback;
        }

        public void setNoCvmLimit(BigDecimal noCvmLimit) {
            this.noCvmLimit = noCvmLimit;
        }


        public void setStatus(String status) {
            this.status = status;
        }

    }

    public static class BackendProcessingOptionsSchemeFallbackDTO {
        /**
         * A primitive, so an unset value reads as 0 and cannot be told apart from an explicit 0.
         */
        int requiredRetries;
        String status;

        public int getRequiredRetries() {
            return requiredRetries;
        }

        public String getStatus() {
            return status;
        }

        public void setRequiredRetries(int requiredRetries) {
            this.requiredRetries = requiredRetries;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
