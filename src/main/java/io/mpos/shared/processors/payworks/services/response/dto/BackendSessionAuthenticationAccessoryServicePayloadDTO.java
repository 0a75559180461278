package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of the accessory session authentication calls: the authentication data and, where the
 * accessory supplies one, its key serial number. A missing ksn is left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendSessionAuthenticationAccessoryServicePayloadDTO {

    String data;
    String ksn;

    /**
     * Fields are fixed once built. A null data is also left out of the JSON rather than sent as
     * null.
     */
    public BackendSessionAuthenticationAccessoryServicePayloadDTO(String data, String ksn) {
        this.data = data;
        this.ksn = ksn;
    }

    public String getData() {
        return data;
    }

    public String getKsn() {
        return ksn;
    }
}
