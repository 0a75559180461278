/*
 * Checks that a card's expiry date, parsed from track 2 data, lies in the future. Each failure
 * path (no track 2, no expiry, missing month or year) sets a message and code and falls through to
 * a single error at the end. A parsed date instead returns directly, recording an error only when
 * it is not in the future.
 */
package io.mpos.validation.rules;

import io.mpos.validation.transaction.error.ValidationErrorCode;
import io.mpos.shared.provider.CardHelper;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;

import java.util.Calendar;

public class ExpiryDateValidator implements Validator {
  private final String track2Data;

  public ExpiryDateValidator(String track2Data) {
    super();
    this.track2Data = track2Data;
  }

  /** Checks that expiry is present and not expired */
  @Override
  public boolean validate(final ValidatorContext validatorContext) {
    String message = null;
    ValidationErrorCode code = null;

    if (track2Data == null) {
      message = "Masked track2 not present";
      code = ValidationErrorCode.INFORMATION_TRACK2_DATA_NOT_PRESENT;
    } else {
      final String expiry = CardHelper.parseExpiryDateFromTrack2(track2Data);
      if (expiry == null) {
        message = "Expiry not present";
        code = ValidationErrorCode.EXPIRY_NOT_PRESENT;
      } else {
        final String month = CardHelper.expiryMonthFromExpiryDate(expiry);
        final String year = CardHelper.expiryYearFromExpiryDate(expiry);

        if (month != null && year != null) {
          // Integer.valueOf throws NumberFormatException on non-numeric text, and nothing here
          // catches it.
          final int monthValue = Integer.valueOf(month);
          final int yearValue = Integer.valueOf(year);

          final Calendar now = Calendar.getInstance();
          // Calendar.MONTH is zero-based (January is 0), while card months run 1-12. In March (2),
          // an expiry month of 03 gives 3 > 2 and passes, and 02 gives 2 > 2 and fails.
          final int nowMonthValue = now.get(Calendar.MONTH);
          // Only the last two digits of the year are compared; 2025 becomes 25, matching the
          // card's two-digit year.
          final int nowYearValue = now.get(Calendar.YEAR) % 100;

          final boolean isValid = yearValue > nowYearValue || (yearValue == nowYearValue && monthValue > nowMonthValue);

          if (!isValid) {
            final ValidationError error = ValidationError.create("Expiry invalid", ValidationErrorCode.EXPIRY_INVALID.getCode());
            validatorContext.addError(error);
          }

          return isValid;
        }

        message = "Expiry year/month not present";
        code = ValidationErrorCode.EXPIRY_INVALID;
      }
    }

    // Every branch that reaches this point has set code, so it is non-null here.
    final ValidationError error = ValidationError.create(message, code.getCode());
    validatorContext.addError(error);

    return false;
  }
}
