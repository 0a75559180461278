package io.mpos.shared.processors.payworks.services.offline.dto;

/**
 * Signature of an offline transaction: type name and Base64 image data.
 */
public class BackendOfflineSignatureDTO {

    String type;
    /**
     * Not decoded here; an empty or malformed value passes through unchanged.
     */
    String data;

    public String getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setType(String type) {
        this.type = type;
    }
}
