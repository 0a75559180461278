/*
 * Checks that the card's cardholder verification method can be used for an offline transaction.
 * Offline PIN variants, signature, customer device and no verification pass. An unknown method,
 * online PIN and any other value add a CVM-invalid error to the context and return false. A null
 * method gets its own not-present code.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

public class OfflineCvmValidator implements Validator {
  private final PaymentDetailsCustomerVerificationDetailed cvm;

  public OfflineCvmValidator(PaymentDetailsCustomerVerificationDetailed cvm) {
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
        case PIN_OFFLINE_PLAINTEXT:
        case PIN_OFFLINE_ENCIPHERED:
        case PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE:
        case PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE:
        case NONE:
        case SIGNATURE:
        case CUSTOMER_DEVICE:
          return true;

        case UNKNOWN:
          message = "CVM cannot be unknown";
          code = ValidationErrorCode.CVM_INVALID;
          break;

        // Online PIN gets its own message but shares the code used for every other rejected
        // method.
        case PIN_ONLINE:
          message = "Cannot do ONLINE_PIN transactions for offline transactions";
          code = ValidationErrorCode.CVM_INVALID;
          break;

        // Any enum value not listed above is rejected.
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
