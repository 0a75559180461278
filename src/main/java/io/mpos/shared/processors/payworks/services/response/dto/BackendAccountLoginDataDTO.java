/*
 * Carries a merchant identifier and a secret key as two plain string properties with getters and
 * setters.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * When Jackson writes this object it leaves out null properties, so an unset key produces no entry
 * at all instead of a null value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendAccountLoginDataDTO {

    String merchantIdentifier;
    String merchantSecretKey;

    public String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    public String getMerchantSecretKey() {
        return merchantSecretKey;
    }

    public void setMerchantIdentifier(String merchantIdentifier) {
        this.merchantIdentifier = merchantIdentifier;
    }

    public void setMerchantSecretKey(String merchantSecretKey) {
        this.merchantSecretKey = merchantSecretKey;
    }
}
