/*
 * Accepts only signature as the cardholder verification method. Null, UNKNOWN and every other
 * method add an error to the context and return false; this includes methods that combine a PIN
 * with a signature.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class SignatureCvmValidator implements Validator {
  private final PaymentDetailsCustomerVerificationDetailed cvm;

  public SignatureCvmValidator(PaymentDetailsCustomerVerificationDetailed cvm) {
    super();
    this.cvm = cvm;
  }

  /** Validates a provided CVM */
  @Override
  public boolean validate(final ValidatorContext validatorContext) {
    String message = null;
    ValidationErrorCode code = null;

    if (cvm == null) {
      message = "CVM not present";
      code = ValidationErrorCode.CVM_NOT_PRESENT;
    } else {
      switch (cvm) {
        case UNKNOWN:
          message = "CVM cannot be unknown";
          code = ValidationErrorCode.CVM_INVALID;
          break;

        case SIGNATURE:
          return true;

        // UNKNOWN differs from the other rejected methods only in its message; both use the
        // CVM-invalid code.
        default:
          message = "CVM invalid";
          code = ValidationErrorCode.CVM_INVALID;
          break;
      }
    }

    final ValidationError error = ValidationError.create(message, code.getCode());
    validatorContext.addError(error);
    return false;
  }
}
