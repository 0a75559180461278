/*
 * Top-level answer: a status string and the configuration data object, both null until set.
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

/**
 * Answer of the offline configuration service.
 */
public class BackendOfflineConfigurationResponseDTO {

    String status;
    BackendOfflineConfigurationDataDTO data;

    public BackendOfflineConfigurationDataDTO getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public void setData(BackendOfflineConfigurationDataDTO data) {
        this.data = data;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
