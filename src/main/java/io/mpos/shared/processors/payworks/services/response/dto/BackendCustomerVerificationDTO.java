/*
 * Pairs a verification type string with an optional signature object. NON_NULL inclusion drops the
 * signature from the written JSON when none was set.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * How the customer was verified, with the signature when one was captured.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendCustomerVerificationDTO {

    String type;
    BackendCustomerVerificationSignatureDTO signature;

    public BackendCustomerVerificationSignatureDTO getSignature() {
        return signature;
    }

    public String getType() {
        return type;
    }

    public void setSignature(BackendCustomerVerificationSignatureDTO signature) {
        this.signature = signature;
    }

    public void setType(String type) {
        this.type = type;
    }
}
