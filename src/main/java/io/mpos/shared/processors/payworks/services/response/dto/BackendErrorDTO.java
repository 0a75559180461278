/*
 * Holds a backend error reply as a plain mutable bean: a status string plus one nested Error
 * record with code, description, developer description and origin strings. Neither class overrides
 * equals or hashCode, so two instances compare by identity even when every field matches.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendErrorDTO {

    /**
     * Stays null until setError is called, so callers reading getError().getErrorCode() need to
     * check it for null first.
     */
    Error error;
    String status;

    public Error getError() {
        return error;
    }

    public String getStatus() {
        return status;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Static nested, so it can be created without an outer instance; all four strings start as
     * null.
     */
    public static class Error{
        String errorCode;
        String errorDescription;
        String errorDeveloperDescription;
        String errorOrigin;

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorDescription() {
            return errorDescription;
        }

        public String getErrorDeveloperDescription() {
            return errorDeveloperDescription;
        }

        public String getErrorOrigin() {
            return errorOrigin;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
        }

        public void setErrorDeveloperDescription(String errorDeveloperDescription) {
            this.errorDeveloperDescription = errorDeveloperDescription;
        }

        public void setErrorOrigin(String errorOrigin) {
            this.errorOrigin = errorOrigin;
        }
    }
}
