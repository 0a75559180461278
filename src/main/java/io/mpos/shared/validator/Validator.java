/*
 * Returning false marks the run as failed; errors are added through the context.
 */
package io.mpos.shared.validator;

public interface Validator {
    boolean validate(ValidatorContext context);
}
