package io.mpos.shared.processors.payworks.services.offline.dto;

/**
 * Token identifying one version of the offline configuration.
 */
public class BackendConfigurationTokenDTO {

    /**
     * Plain string with no format check; offline transactions carry one as their configuration
     * value.
     */
    String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
