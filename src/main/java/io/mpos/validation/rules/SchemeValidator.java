/*
 * Checks that a card scheme was detected and is not UNKNOWN; any other scheme value passes. A null
 * scheme and UNKNOWN each add a distinct error to the context and make validate return false.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class SchemeValidator implements Validator {
  private final PaymentDetailsScheme scheme;

  public SchemeValidator(PaymentDetailsScheme scheme) {
    super();
    this.scheme = scheme;
  }

  /** Validates a provided scheme */
  @Override
  public boolean validate(final ValidatorContext validatorContext) {
    String message = null;
    ValidationErrorCode code = null;

    if (scheme == null) {
      message = "Scheme not present";
      code = ValidationErrorCode.SCHEME_NOT_PRESENT;
    } else {
      // Every scheme other than UNKNOWN is accepted; no list of allowed schemes is kept here.
      if (scheme != PaymentDetailsScheme.UNKNOWN) {
        return true;
      } else {
        message = "Scheme cannot be unknown";
        code = ValidationErrorCode.SCHEME_INVALID;
      }
    }

    final ValidationError error = ValidationError.create(message, code.getCode());
    validatorContext.addError(error);
    return false;
  }
}
