/*
 * Static helpers that parse and mask magnetic-stripe track 2 data and account numbers, and map
 * card data to a PaymentDetailsScheme. Track 2 parsing extracts the account number, which is
 * reduced to its first six digits as an integer and tested against each scheme's BIN ranges,
 * excludes or co-branded BINs from PaymentDetailsSchemesContainer. Scheme lookup by AID first
 * collects schemes whose configured AID prefixes match the hex AID, then uses the account number
 * or track 2 to choose among several candidates. Unparseable input yields null, an empty string,
 * zero digits or UNKNOWN rather than an exception.
 */
package io.mpos.shared.provider;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.helper.Helper;
import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.PaymentDetailsSchemesContainer;
import io.mpos.specs.helper.ByteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardHelper {

    private static final String TAG = "CardHelper";
    private static final String ACCOUNT_NUMBER_MASKED_CHAR = "X";

    /**
     * Groups: optional ';' start sentinel, 1 the whole payload, 2 six leading digits, 3 the lazy
     * middle of the number, 4 an optional final four digits, then an '=' or 'D' separator, 5 four
     * expiry digits or '=', 6 three service-code digits or '=', 7 the remaining discretionary
     * data, optional 'F' padding and an optional '?' end sentinel with one trailing character.
     */
    private static final Pattern TRACK2_REGEX = Pattern.compile("^;?(([0-9]{6})(.*?)([0-9]{4})?[=D]([0-9]{4}|=)([0-9]{3}|=)(.*?))F?(\\?.?)?$");

    /**
     * Group 1 is six leading digits, group 2 the lazy middle and group 3 an optional last four
     * digits; for "12345678" only two digits follow the first six, so group 3 cannot match and
     * group 2 takes "78".
     */
    private static final Pattern ACCOUNT_NUMBER_REGEX = Pattern.compile("^([0-9]{6})(.*?)([0-9]{4})?$");

    /**
     * Expects a four-character YYMM value: for "2512" this returns "12", and any other length or
     * null returns null.
     */
    public static String expiryMonthFromExpiryDate(String aExpiryDate) {
        if (null != aExpiryDate && aExpiryDate.length() == 4) {
            String month = aExpiryDate.substring(2);

            Log.d(TAG, "found expiry year :" + month + " from expiryDate" + aExpiryDate);

            return month;

        }

        return null;
    }

    /**
     * For "2512" this returns "25"; null or a length other than four returns null.
     */
    public static String expiryYearFromExpiryDate(String aExpiryDate) {
        if (null != aExpiryDate && aExpiryDate.length() == 4) {
            String year = aExpiryDate.substring(0, 2);

            Log.d(TAG, "found expiry year :" + year + " from expiryDate" + aExpiryDate);

            return year;

        }

        return null;
    }

    /**
     * Returns 0 for null, fewer than six characters or a string not starting with six digits;
     * leading zeros are lost in parsing, so "012345..." gives 12345.
     */
    private static int firstSixDigitsFromAccountNumber(final String aAccountNumber) {
        int digits = 0;

        if (aAccountNumber != null) {
            if (aAccountNumber.length() < 6) {
                return digits;
            }

            Matcher matcher = ACCOUNT_NUMBER_REGEX.matcher(aAccountNumber);

            if (!matcher.matches()) {
                return digits;
            }

            String firstSixDigits = matcher.group(1);

            if (firstSixDigits != null && firstSixDigits.length() == 6) {
                digits = Integer.parseInt(firstSixDigits);
            }
        }

        return digits;
    }

    /**
     * Each row is an inclusive [lower, upper] pair; the first containing row returns true, and an
     * empty array returns false.
     */
    private static boolean isNumberInRange(int[][] aRanges, int aNumber) {
        for (int i = 0; i < aRanges.length; i++) {
            final int lowerLimit = aRanges[i][0];
            final int higherLimit = aRanges[i][1];

            if (lowerLimit <= aNumber && aNumber <= higherLimit) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSchemeCoBrandCompatibleWithAccountNumber(final PaymentDetailsScheme aScheme, final String aNumber) {
        Log.t(TAG, "checking if number co-brandedly matches scheme=" + aScheme);

        // An unparseable number gives 0, which then only matches a co-branded BIN of 0.
        int digits = firstSixDigitsFromAccountNumber(aNumber);

        for (int coBrandedBin : new PaymentDetailsSchemesContainer(aScheme).getMagstripeCoBrandedBins()) {
            int comparablePrefix = 0;

            // shorter BINs are compared against the correspondingly shortened prefix
            if (coBrandedBin < 10000) {
                comparablePrefix = digits / 100;
            }
            else if (coBrandedBin < 100000) {
                comparablePrefix = digits / 10;
            }
            else {
                comparablePrefix = digits;
            }

            if (comparablePrefix == coBrandedBin) {
                return true;
            }
        }

        return false;
    }

    public static boolean isSchemeCoBrandCompatibleWithTrack2(final PaymentDetailsScheme aScheme, final String aTrack2) {
        Log.t(TAG, "checking if scheme=" + aScheme + " is co-brand compatible with track2");

        return isSchemeCoBrandCompatibleWithAccountNumber(aScheme, parseAccountNumberFromTrack2(aTrack2));
    }

    public static boolean isSchemeCompatibleWithAccountNumber(final PaymentDetailsScheme aScheme, final String aNumber) {
        Log.t(TAG, "checking if number matches scheme=" + aScheme);

        final int digits = firstSixDigitsFromAccountNumber(aNumber);

        PaymentDetailsScheme outScheme = null;

        final PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(aScheme);

        final int[][] ranges = container.getBINNumberRanges();

        final int[][] excludes = container.getBINNumberExcludes();

        // A null range table means no match, and a null exclude table means nothing is excluded;
        // the number is compatible only if it is in a range and not in an exclude.
        boolean isNumberInRanges = (ranges != null) ? isNumberInRange(ranges, digits) : false;
        boolean isNumberExcluded = (excludes != null) ? isNumberInRange(excludes, digits) : false;

        if (isNumberInRanges && !isNumberExcluded) {
            outScheme = aScheme;
        }

        Log.t(TAG, "compatible scheme=" + outScheme);

        return (outScheme != null);
    }

    public static boolean isSchemeCompatibleWithTrack2(final PaymentDetailsScheme aScheme, final String aTrack2) {
        Log.t(TAG, "checking if scheme=" + aScheme + " is compatible with track2");

        return isSchemeCompatibleWithAccountNumber(aScheme, parseAccountNumberFromTrack2(aTrack2));
    }

    public static String maskAccountNumber(String aAccountNumber) {
        Log.t(TAG, "generating masked number");

        if (aAccountNumber == null) {
            return null;
        }

        Matcher matcher = ACCOUNT_NUMBER_REGEX.matcher(aAccountNumber);

        if(!matcher.matches()) {
            // Input that does not start with six digits is returned unmasked.
            return aAccountNumber;
        }

        // Only the middle is masked, so "1234567890123456" becomes "123456XXXXXX3456"; a ten-digit
        // number has an empty middle and comes back unchanged.
        String result =
                matcher.group(1)
                        + Helper.fillStringWithCharacter(matcher.group(2).length(), ACCOUNT_NUMBER_MASKED_CHAR)
                        + ((matcher.group(3) != null) ? matcher.group(3) : "");

        Log.d(TAG, "got converted to: " + result);

        return result;
    }

    public static String maskTrack2Data(String aTrack2) {
        Log.d(TAG, "generating masked track2");

        if (aTrack2 == null) {
            return null;
        }

        Matcher matcher = TRACK2_REGEX.matcher(aTrack2);

        if(!matcher.matches()) {
            return aTrack2;
        }

        // For "1234567890123456D2512101123" the number is "1234567890123456", date "2512", service
        // code "101" and the discretionary "123" is fully masked, giving
        // "123456XXXXXX3456D2512101XXX"; an '=' separator is always written back as 'D'.
        String number = matcher.group(2) + matcher.group(3) + ((matcher.group(4) != null) ? matcher.group(4) : "");
        String emvDate = matcher.group(5);
        String serviceCode = matcher.group(6);
        String postfix = Helper.fillStringWithCharacter(matcher.group(7).length(), ACCOUNT_NUMBER_MASKED_CHAR);

        String result = maskAccountNumber(number) + "D" + emvDate + serviceCode + postfix;

        Log.d(TAG, "got converted to: " + result);

        return result;
    }

    public static String nameForAID(byte[] aAid, String aAccountNumber, String aTrack2) {
        // Never returns null itself: when no scheme matches, schemeForAid gives UNKNOWN and its
        // name is returned.
        return schemeForAid(aAid, aAccountNumber, aTrack2).name();
    }

    public static String parseAccountNumberFromTrack2(String aTrack2) {
        if (aTrack2 == null) {
            // An empty string rather than null is returned, so callers such as the compatibility
            // checks can pass it on and get 0 digits.
            return "";
        }

        Matcher matcher = TRACK2_REGEX.matcher(aTrack2);

        if(!matcher.matches()) {
            return "";
        }

        String number = matcher.group(2) + matcher.group(3) + ((matcher.group(4) != null) ? matcher.group(4) : "");

        Log.t(TAG, "found number in track2");

        return number;
    }

    public static String parseExpiryDateFromTrack2(String aTrack2) {
        if (aTrack2 == null) {
            return null;
        }

        Matcher matcher = TRACK2_REGEX.matcher(aTrack2);

        if(!matcher.matches()) {
            return null;
        }

        String expiryDate = matcher.group(5);

        Log.t(TAG, "found emv date=" + expiryDate);

        return expiryDate;
    }

    public static String parseServiceCodeFromTrack2(String aTrack2) {
        if (aTrack2 == null) {
            return null;
        }

        Matcher matcher = TRACK2_REGEX.matcher(aTrack2);

        if(!matcher.matches()) {
            return null;
        }

        String serviceCode = matcher.group(6);

        Log.t(TAG, "found service code=" + serviceCode);

        return serviceCode;
    }

    public static PaymentDetailsScheme schemeForAccountNumber(String aNumber, boolean aExactMatch) {
        List<PaymentDetailsScheme> schemes = PaymentDetailsSchemesContainer.getAllValidSchemes();
        // With aExactMatch, co-branded BINs are tried across all schemes first; the BIN-range pass
        // below still runs if none matches, and in both passes the first scheme in
        // getAllValidSchemes order wins.
        if (aExactMatch) {
            for (PaymentDetailsScheme scheme : schemes) {
                if (isSchemeCoBrandCompatibleWithAccountNumber(scheme, aNumber)) {
                    return scheme;
                }
            }
        }

        for (PaymentDetailsScheme scheme : schemes) {
            if (isSchemeCompatibleWithAccountNumber(scheme, aNumber)) {
                return scheme;
            }
        }

        return PaymentDetailsScheme.UNKNOWN;
    }

    public static PaymentDetailsScheme schemeForAid(byte[] aAid, String aAccountNumber, String aTrack2) {
        List<PaymentDetailsScheme> schemes = schemesForAid(aAid);

        if (schemes.isEmpty()) {
            return PaymentDetailsScheme.UNKNOWN;
        }
        else if (schemes.size() == 1) {
            return schemes.get(0);
        }

        // For each candidate in turn, the account number is checked before track 2, so an earlier
        // scheme matching on track 2 wins over a later one matching on account number.
        for (PaymentDetailsScheme scheme : schemes) {
            if (aAccountNumber != null && isSchemeCompatibleWithAccountNumber(scheme, aAccountNumber)) {
                return scheme;
            }

            if (aTrack2 != null && isSchemeCompatibleWithTrack2(scheme, aTrack2)) {
                return scheme;
            }
        }

        // When several schemes share the AID and none matches the card data, the first candidate
        // is chosen.
        return schemes.get(0);
    }

    public static List<PaymentDetailsScheme> schemesForAid(byte[] aAid) {
        final String hexString = ByteHelper.toHexShortString(aAid);

        List<PaymentDetailsScheme> schemes = new ArrayList<PaymentDetailsScheme>();

        for (PaymentDetailsScheme scheme : PaymentDetailsSchemesContainer.getAllValidSchemes()) {
            PaymentDetailsSchemesContainer container = new PaymentDetailsSchemesContainer(scheme);

            for (String aid : container.getAids()) {
                // Matching is by prefix of the AID's hex string, and there is no break, so a
                // scheme with two matching AID prefixes is added twice.
                if (hexString.startsWith(aid)) {
                    schemes.add(scheme);
                }
            }
        }

        return schemes;
    }
}
