/*
 * Checks a magnetic stripe service code for a plain swipe: it must permit goods and services and
 * must require neither the chip nor a PIN. All three conditions share one error code, so the error
 * does not say which one failed.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class ServiceCodeValidator implements Validator {
  private final MagstripeServiceCode serviceCode;

  public ServiceCodeValidator(MagstripeServiceCode serviceCode) {
    super();
    this.serviceCode = serviceCode;
  }

  /** Checks that service code allows goods and services and requires neither chip nor PIN. */
  @Override
  public boolean validate(final ValidatorContext validatorContext) {
    String message = null;
    ValidationErrorCode code = null;

    // A null service code is reported separately from one that is present but unacceptable.
    if (serviceCode == null) {
      message = "Service code not present";
      code = ValidationErrorCode.SERVICE_CODE_NOT_PRESENT;
    } else if (!serviceCode.serviceCodeIndicatesGoodsAndServicesAllowed() || serviceCode.serviceCodeIndicatesChipPresent()
        || serviceCode.serviceCodeIndicatesPINRequired()) {
        message = "Service code invalid";
        code = ValidationErrorCode.SERVICE_CODE_INVALID;
    } else {
      return true;
    }

    final ValidationError error = ValidationError.create(message, code.getCode());
    validatorContext.addError(error);

    return false;
  }
}
