/*
 * Groups the current configuration token, the list of deprecated tokens and the merchant details.
 * Each is a separate DTO and may be null until set.
 */
package io.mpos.shared.processors.payworks.services.offline.dto;

import java.util.List;

/**
 * The offline configuration: active token, deprecated tokens and merchant details.
 */
public class BackendOfflineConfigurationDataDTO {

    BackendConfigurationTokenDTO active;
    /**
     * A list of token objects rather than strings; the given list is stored itself.
     */
    List<BackendConfigurationTokenDTO> deprecated;
    BackendConfigurationMerchantDetailsDTO merchantDetails;

    public BackendConfigurationTokenDTO getActive() {
        return active;
    }

    public List<BackendConfigurationTokenDTO> getDeprecated() {
        return deprecated;
    }

    public BackendConfigurationMerchantDetailsDTO getMerchantDetails() {
        return merchantDetails;
    }

    public void setActive(BackendConfigurationTokenDTO active) {
        this.active = active;
    }

    public void setDeprecated(List<BackendConfigurationTokenDTO> deprecated) {
        this.deprecated = deprecated;
    }

    public void setMerchantDetails(BackendConfigurationMerchantDetailsDTO merchantDetails) {
        this.merchantDetails = merchantDetails;
    }
}
