/*
 * Checks the card scheme and the verification method together. Absent values and an unknown scheme
 * fail first. A debit scheme is then accepted only with an offline PIN method, and any other known
 * scheme passes whatever the verification method.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class SchemeCvmValidator implements Validator {
  private final PaymentDetailsScheme scheme;
  private final PaymentDetailsCustomerVerificationDetailed cvm;

  public SchemeCvmValidator(PaymentDetailsScheme scheme, PaymentDetailsCustomerVerificationDetailed cvm) {
    super();
    this.scheme = scheme;
    this.cvm = cvm;
  }

  /** Validate the payment scheme and CVM detected together */
  @Override
  public boolean validate(final ValidatorContext validatorContext) {
    String message = null;
    ValidationErrorCode code = null;

    // A missing CVM is also reported with the scheme-not-present code.
    if (scheme == null || cvm == null) {
      message = "Scheme/CVM not present";
      code = ValidationErrorCode.SCHEME_NOT_PRESENT;
    } else if (scheme == PaymentDetailsScheme.UNKNOWN) {
      message = "Scheme/CVM invalid";
      code = ValidationErrorCode.SCHEME_INVALID;
    } else if (scheme.isDebit() && !cvm.isOfflinePin()) {
      // The message names the scheme by its enum constant name.
      message = scheme.name() + " supports only OFFLINE_PIN";
      code = ValidationErrorCode.SCHEME_DEBIT_WITHOUT_OFFLINE_PIN;
    } else {
      return true;
    }

    final ValidationError error = ValidationError.create(message, code.getCode());
    validatorContext.addError(error);

    return false;
  }
}
