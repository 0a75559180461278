/*
 * Gives validators access to the executor's result; addError throws NullPointerException until
 * setResult has been called.
 */
package io.mpos.shared.validator;

public class ValidatorContext {
    private ValidationResult result;

    public void addError(ValidationError error){
        this.result.addError(error);
    }

    public ValidationResult getResult() {
        return result;
    }

    public void setResult(ValidationResult result) {
        this.result = result;
    }
}
