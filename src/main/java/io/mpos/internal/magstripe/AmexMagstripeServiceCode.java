/*
 * Parses a three-character service code by Amex rules and answers the MagstripeServiceCode
 * questions from the result. The first digit becomes an interchange designator, and the last two
 * digits, read together as one number, become a service requirement. Parsing happens once in the
 * constructor; each query then only compares the stored enum values. A digit outside the known
 * tables maps to UNKNOWN with a warning instead of failing, and UNKNOWN answers false to every
 * query. Equality and hashing look only at the raw string.
 */
package io.mpos.internal.magstripe;

import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;

public class AmexMagstripeServiceCode implements MagstripeServiceCode {
    private String mServiceCode;
    private AmexInterchangeDesignator mInterchangeDesignator;
    private AmexServiceRequirement mServiceRequirement;

    public AmexMagstripeServiceCode(final String serviceCode) {
        // A null argument fails here with a NullPointerException from length(). A non-digit
        // character fails below with a NumberFormatException from Integer.parseInt.
        if (serviceCode.length() != 3) {
            throw new IllegalArgumentException("The parameter serviceCode must have length 3");
        }
        mServiceCode = serviceCode;

        // serviceCode[0]
        int i = Integer.parseInt(serviceCode.substring(0, 1));
        mInterchangeDesignator = AmexInterchangeDesignator.fromValue(i);

        // serviceCode[1,2]
        i = Integer.parseInt(serviceCode.substring(1, 3));
        mServiceRequirement = AmexServiceRequirement.fromValue(i);
    }

    @Override
    public String getServiceCode() {
        return mServiceCode;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AmexMagstripeServiceCode that = (AmexMagstripeServiceCode) o;

        // Only the string is compared, since both enums are derived from it. Because of the
        // getClass() check above, an instance of a subclass is never equal to one of this class.
        if (mServiceCode != null ? !mServiceCode.equals(that.mServiceCode) : that.mServiceCode != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mServiceCode != null ? mServiceCode.hashCode() : 0;
    }

    @Override
    public boolean serviceCodeIndicatesChipPresent() {
        // Only designator digit 2 counts as chip, so "201" reports a chip and "101" does not.
        return mInterchangeDesignator == AmexInterchangeDesignator.CHIP_CARD;
    }

    @Override
    public boolean serviceCodeIndicatesPINRequired() {
        // Under these Amex rules the code never signals a PIN, whatever its digits.
        return false;
    }

    @Override
    public boolean serviceCodeIndicatesPINWhenFeasible() {
        return false;
    }

    @Override
    public boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
        // Every known requirement except ATM_SERVICE_ONLY (3) allows goods. UNKNOWN also gives
        // false, so a code like "199" disallows goods.
        return mServiceRequirement == AmexServiceRequirement.NO_RESTRICTIONS || mServiceRequirement == AmexServiceRequirement.NO_ATM_SERVICE || mServiceRequirement == AmexServiceRequirement.NO_CASH_ADVANCE || mServiceRequirement == AmexServiceRequirement.NO_CASH_ADVANCE_OR_ATM_SERVICE || mServiceRequirement == AmexServiceRequirement.REQUIRES_POSITIVE_AUTHORIZATION_BY_ISSUER_OR_AGENT;
    }

    @Override
    public String toString() {
        return "AmexMagstripeServiceCode{"
                + "mServiceCode='" + mServiceCode + '\''
                + ", mInterchangeDesignator=" + mInterchangeDesignator
                + ", mServiceRequirement=" + mServiceRequirement
                + '}';
    }

    public enum AmexInterchangeDesignator {
        /**
         * Each constant holds the first digit that selects it. UNKNOWN's -1 serves only as the
         * fallback.
         */
        AVAILABLE_FOR_INTERNATIONAL_INTERCHANGE(1), CHIP_CARD(2), AVAILABLE_FOR_INTERCHANGE_ONLY_IN_COUNTRY_OF_ISSUE(5), NOT_AVAILABLE_FOR_GENERAL_INTERCHANGE(7), SYSTEM_TEST_CARD(9), UNKNOWN(-1);
        final int value;

        AmexInterchangeDesignator(int value) {
            this.value = value;
        }

        /**
         * Does a linear scan over values() and returns the first match. A digit with no match,
         * such as 3, logs a warning and yields UNKNOWN.
         */
        public static AmexInterchangeDesignator fromValue(int value) {
            for (AmexInterchangeDesignator idesignator : AmexInterchangeDesignator.values()) {
                if (idesignator.value == value) {
                    return idesignator;
                }
            }
            Log.w("AmexMagstripeServiceCode", "Unknown InterchangeDesignator: " + value);
            return AmexInterchangeDesignator.UNKNOWN;
        }
    }

    public enum AmexServiceRequirement {
        /**
         * Each constant holds the two-digit number that selects it, so "x20" selects
         * REQUIRES_POSITIVE_AUTHORIZATION_BY_ISSUER_OR_AGENT.
         */
        NO_RESTRICTIONS(1), NO_ATM_SERVICE(2), ATM_SERVICE_ONLY(3), NO_CASH_ADVANCE(10), NO_CASH_ADVANCE_OR_ATM_SERVICE(11), REQUIRES_POSITIVE_AUTHORIZATION_BY_ISSUER_OR_AGENT(20), UNKNOWN(-1);
        final int value;

        AmexServiceRequirement(int value) {
            this.value = value;
        }

        /**
         * Works like the designator lookup. A number such as 12 has no match and yields UNKNOWN.
         */
        public static AmexServiceRequirement fromValue(int value) {
            for (AmexServiceRequirement servicerequirement : AmexServiceRequirement.values()) {
                if (servicerequirement.value == value) {
                    return servicerequirement;
                }
            }
            Log.w("AmexMagstripeServiceCode", "Unknown ServiceRequirement: " + value);
            return AmexServiceRequirement.UNKNOWN;
        }
    }
}
