/*
 * Runs registered validators in order against one shared context and result, built fluently:
 * create, then with and optionally failFast, then validate.
 */
package io.mpos.shared.validator;

import io.mpos.shared.helper.Log;

import java.util.ArrayList;
import java.util.List;

public class ValidationExecutor {
    private static final String TAG = "ValidationExecutor";

    private ValidatorContext context = new ValidatorContext();
    private ValidationResult result = new ValidationResult();
    private List<Validator> validators = new ArrayList<>();
    private boolean failFast = false;


    private ValidationExecutor(){

    }

    public static ValidationExecutor create(){
        return new ValidationExecutor();
    }

    public ValidationExecutor failFast(){
        this.failFast = true;
        return this;
    }

    /**
     * Every call returns the same result object, so a repeated call adds to earlier errors and a
     * false success stays false. With no validators, the result is returned as it is.
     */
    public ValidationResult validate(){
        if(validators.isEmpty()) {
            Log.d(TAG, "Nothing to validate");
            return result;
        }

        // This must come before the loop, because validators add errors through the context, which
        // forwards them to this result.
        context.setResult(result);
        try {
            for (Validator validator : validators ) {
                boolean valid = validator.validate(context);
                if (!valid) {
                    result.setSuccess(false);
                    if(failFast){
                        break;
                    }
                }
            }
        }
        catch (Exception ex){
            // Any exception ends the loop, so later validators do not run, and a generic error
            // with code 0 is appended.
            result.setSuccess(false);
            result.addError(ValidationError.create("Exception occurred during validation", 0));
        }
        return result;
    }

    public ValidationExecutor with(Validator validator){
        validators.add(validator);
        return this;
    }
}
