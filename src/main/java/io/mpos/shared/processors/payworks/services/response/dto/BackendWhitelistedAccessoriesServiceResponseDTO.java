/*
 * Outer envelope of the whitelisted-accessories response, pairing a status string with the data
 * object that holds processing options and readers.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendWhitelistedAccessoriesServiceResponseDTO {

    private String status;
    private BackendWhitelistedAccessoriesDataDTO data;

    public BackendWhitelistedAccessoriesDataDTO getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public void setData(BackendWhitelistedAccessoriesDataDTO data) {
        this.data = data;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
