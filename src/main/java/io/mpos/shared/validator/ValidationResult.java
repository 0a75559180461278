/*
 * Accumulates the outcome of one validation run: a success flag that starts true and a list of
 * errors that validators and the executor append to.
 */
package io.mpos.shared.validator;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {
    private boolean success = true;
    private List<ValidationError> errors = new ArrayList<>();

    public void addError(ValidationError error){
        errors.add(error);
    }

    /**
     * Returns the live list, not a copy, so callers that change it change this result.
     */
    public List<ValidationError> getErrors() {
        return errors;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrors(List<ValidationError> errors) {
        this.errors = errors;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "ValidationResult{" +
                "success=" + success +
                ", errors=" + errors +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValidationResult that = (ValidationResult) o;

        if (success != that.success) return false;
        return errors != null ? errors.equals(that.errors) : that.errors == null;

    }

    @Override
    public int hashCode() {
        int result = success ? 1 : 0;
        result = 31 * result + (errors != null ? errors.hashCode() : 0);
        return result;
    }

    /**
     * Appends each message followed by a comma, so errors "a" and "b" give "a,b," and no errors
     * give an empty string. A null message appears as "null".
     */
    public String getErrorInfoConcat(){
        StringBuilder builder = new StringBuilder();
        for(ValidationError error : errors){
            builder.append(error.getErrorInfo()).append(",");
        }
        return builder.toString();
    }
}
