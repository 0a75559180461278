/*
 * Accepts only a plain magnetic stripe read as the payment details source. Magstripe fallback gets
 * its own error code, and any other source falls to a generic invalid-source error. A null source
 * is reported as not present.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class SourceValidator implements Validator {
  private PaymentDetailsSource source;

  public SourceValidator(PaymentDetailsSource source) {
    super();
    this.source = source;
  }

  /** Checks that source doesn't indicate fallback */
  @Override
  public boolean validate(final ValidatorContext validatorContext) {
    String message = null;
    ValidationErrorCode code = null;

    if (source == null) {
      message = "Source not present";
      code = ValidationErrorCode.SOURCE_NOT_PRESENT;
    } else {
      switch (source) {
        // Fallback has a distinct code, which separates it from the other rejected sources.
        case MAGNETIC_STRIPE_FALLBACK:
          message = "Magstripe fallback not allowed";
          code = ValidationErrorCode.SOURCE_INDICATES_FALLBACK;
          break;

        case MAGNETIC_STRIPE:
          return true;

        default:
          message = "Source invalid";
          code = ValidationErrorCode.SOURCE_INVALID;
          break;
      }
    }

    final ValidationError error = ValidationError.create(message, code.getCode());
    validatorContext.addError(error);
    return false;
  }
}
