/*
 * Carries one validation failure as a message and a numeric code. Instances come only from create
 * and stay mutable through the setters.
 */
package io.mpos.shared.validator;

public class ValidationError {
    private int errorCode;
    private String errorInfo;

    private ValidationError(){
    }

    /**
     * Takes the message first and the code second, the reverse of the field order. Neither is
     * checked, so null info and code 0 are accepted.
     */
    public static ValidationError create(String info, int code){
        ValidationError validationError = new ValidationError();
        validationError.errorInfo = info;
        validationError.errorCode = code;
        return validationError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return "ValidationError{" +
                "errorInfo='" + errorInfo + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValidationError that = (ValidationError) o;

        if (errorCode != that.errorCode) return false;
        return errorInfo != null ? errorInfo.equals(that.errorInfo) : that.errorInfo == null;

    }

    @Override
    public int hashCode() {
        // The hash is 31*h(info)+code, with null info as 0. For example, null info with code 7
        // gives 7.
        int result = errorInfo != null ? errorInfo.hashCode() : 0;
        result = 31 * result + errorCode;
        return result;
    }
}
