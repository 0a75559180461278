/*
 * Checks that chip card information is present, together with both its SRED data and its key
 * serial number. The first missing item decides the single error added to the context, and
 * validate returns true only when all three are present.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.shared.paymentdetails.IccInformation;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class IccInformationValidator implements Validator {
  private final IccInformation iccInformation;

  public IccInformationValidator(IccInformation iccInformation) {
    super();
    this.iccInformation = iccInformation;
  }

  /**
   * Validate the presence of ICC data
   */
  @Override
  public boolean validate(final ValidatorContext validatorContext) {
    String message = null;
    ValidationErrorCode code = null;

    if (iccInformation == null) {
      message = "Icc information not present";
      code = ValidationErrorCode.INFORMATION_NOT_PRESENT;
    } else if (iccInformation.getSredData() == null || iccInformation.getSredKSN() == null) {
      message = "SRED data not present";
      code = ValidationErrorCode.INFORMATION_SRED_DATA_NOT_PRESENT;
    } else {
      return true;
    }

    final ValidationError error = ValidationError.create(message, code.getCode());
    validatorContext.addError(error);

    return false;
  }
}
