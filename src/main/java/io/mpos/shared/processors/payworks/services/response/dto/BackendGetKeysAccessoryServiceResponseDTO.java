/*
 * Wraps the get-keys reply: a status string and a data object whose files map holds the accessory
 * files. Nothing checks the fields, so data stays null until it is set.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendGetKeysAccessoryServiceResponseDTO {

    private BackendGetKeysAccessoryFilesResponseDTO data;
    private String status;

    public BackendGetKeysAccessoryFilesResponseDTO getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public void setData(BackendGetKeysAccessoryFilesResponseDTO data) {
        this.data = data;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
