package io.mpos.shared.processors.payworks.services.response.dto;

/**
 * Generic service answer: a status and a data value whose shape depends on the service
 * (for example a Base64 string).
 */
public class BackendDataStatusResponseDTO {

    String status;
    /**
     * An Object, so Jackson fills it with a String, Map, List, number or boolean; check the type
     * before casting.
     */
    Object data;

    public Object getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
