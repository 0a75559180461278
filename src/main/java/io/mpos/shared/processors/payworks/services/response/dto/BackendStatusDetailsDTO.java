/*
 * Holds a status code plus two description texts, one for the shopper and one for the developer.
 * NON_NULL inclusion leaves any unset field out of the written JSON.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Status details: the backend code and the descriptions for shopper and developer.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendStatusDetailsDTO {

    /**
     * Kept as a string, so any code the backend sends is stored as is, with no mapping to a fixed
     * set.
     */
    String code;
    String description;
    String developerDescription;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getDeveloperDescription() {
        return developerDescription;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDeveloperDescription(String developerDescription) {
        this.developerDescription = developerDescription;
    }
}
