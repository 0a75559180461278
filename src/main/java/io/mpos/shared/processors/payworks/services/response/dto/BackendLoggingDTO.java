/*
 * Holds one access token string with value semantics: two instances are equal, and hash alike,
 * exactly when their tokens match, null included.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendLoggingDTO {
    private String accessToken;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendLoggingDTO backendLoggingDTO = (BackendLoggingDTO) o;

        // Two null tokens compare equal; a null token against a non-null one is unequal in either
        // direction.
        return accessToken != null ? accessToken.equals(backendLoggingDTO.accessToken) : backendLoggingDTO.accessToken == null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public int hashCode() {
        // A null token hashes to 0, which fits the null-equals-null rule in equals.
        return accessToken != null ? accessToken.hashCode() : 0;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return "BackendLoggingDTO{" +
                "accessToken='" + accessToken + '\'' +
                '}';
    }
}
