/*
 * Checks that magnetic stripe information is complete: the object itself, its SRED data and key
 * serial number, masked track 2 and service code. The checks run in that order, and the first
 * missing item decides the one error recorded. A card lacking several fields therefore reports
 * only the earliest. validate returns true only when nothing is missing.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class MagstripeInformationValidator implements Validator {
  private final MagstripeInformation magstripeInformation;

  public MagstripeInformationValidator(MagstripeInformation magstripeInformation) {
    super();
    this.magstripeInformation = magstripeInformation;
  }

  /**
   * Validate the presence of Magstripe data
   */
  @Override
  public boolean validate(final ValidatorContext validatorContext) {
    String message = null;
    ValidationErrorCode code = null;

    if (magstripeInformation == null) {
      message = "Magstripe information not present";
      code = ValidationErrorCode.INFORMATION_NOT_PRESENT;
    } else if (magstripeInformation.getSredData() == null || magstripeInformation.getSredKSN() == null) {
      message = "SRED data not present";
      code = ValidationErrorCode.INFORMATION_SRED_DATA_NOT_PRESENT;
    } else if (magstripeInformation.getMaskedTrack2() == null) {
      message = "Masked track2 not present";
      code = ValidationErrorCode.INFORMATION_TRACK2_DATA_NOT_PRESENT;
    } else if (magstripeInformation.getServiceCode() == null) {
      message = "Service code not present";
      code = ValidationErrorCode.SERVICE_CODE_NOT_PRESENT;
    } else {
      return true;
    }

    // Only failing branches reach this point, so code has been set.
    final ValidationError error = ValidationError.create(message, code.getCode());
    validatorContext.addError(error);

    return false;
  }
}
