/*
 * Parses a three-digit service code in which each digit is read on its own: interchange,
 * authorization and service requirement. The results are stored as enum values, and the
 * MagstripeServiceCode queries are answered by membership tests on them. The constructor runs the
 * three parse steps in digit order. Each step falls back to UNKNOWN with a warning when its digit
 * is not in the table, so odd codes still build an object. Equality and hashing use only the raw
 * string.
 */
package io.mpos.internal.magstripe;

import io.mpos.shared.helper.Log;
import io.mpos.shared.paymentdetails.MagstripeServiceCode;

public class DefaultMagstripeServiceCode implements MagstripeServiceCode {
    /**
     * These three fields are package-private and are set only by the parse methods during
     * construction.
     */
    InterchangeRequirement mInterchangeRequirement;
    AuthorizationRequirement mAuthorizationRequirement;
    DefaultServiceRequirement mServiceRequirement;
    private String mServiceCode;

    public DefaultMagstripeServiceCode(String serviceCode) {
        // A null code fails here with a NullPointerException. A non-digit character later fails
        // with a NumberFormatException.
        if (serviceCode.length() != 3) {
            throw new IllegalArgumentException("The parameter serviceCode must have length 3");
        }
        this.mServiceCode = serviceCode;

        Log.d("DefaultMagstripeServiceCode", "Parsing service code: " + this.mServiceCode);

        // Each charAt(...) + "" turns one character into a one-digit string. Example "226": 2
        // gives INTERNATIONAL_EXCHANGE_OK_USE_ICC, 2 gives ONLINE, and 6 gives
        // NO_RESTRICTIONS_PIN_WHERE_FEASIBLE.
        parseInterchangeRequirement(Integer.parseInt(this.mServiceCode.charAt(0) + ""));
        parseAuthorizationRequirement(Integer.parseInt(this.mServiceCode.charAt(1) + ""));
        parseServiceRequirement(Integer.parseInt(this.mServiceCode.charAt(2) + ""));
    }

    /**
     * Does a linear scan for the constant whose value equals the digit. Digits 0, 3, 4 and 8 match
     * nothing and give UNKNOWN.
     */
    private void parseInterchangeRequirement(int iReq) {
        for (InterchangeRequirement i : InterchangeRequirement.values()) {
            if (i.value == iReq) {
                this.mInterchangeRequirement = i;
                return;
            }
        }
        Log.w("DefaultMagstripeServiceCode", "Unknown InterchangeRequirement: " + iReq);
        this.mInterchangeRequirement = InterchangeRequirement.UNKNOWN;
    }

    /**
     * Only 0, 2 and 4 are known, so a code like "211" stores UNKNOWN here. No query below reads
     * this field; it is shown only by toString.
     */
    private void parseAuthorizationRequirement(int aReq) {
        for (AuthorizationRequirement a : AuthorizationRequirement.values()) {
            if (a.value == aReq) {
                this.mAuthorizationRequirement = a;
                return;
            }
        }
        Log.w("DefaultMagstripeServiceCode", "Unknown AuthorizationRequirement: " + aReq);
        this.mAuthorizationRequirement = AuthorizationRequirement.UNKNOWN;
    }

    /**
     * Digits 8 and 9 match nothing and give UNKNOWN, which answers false to every requirement
     * query.
     */
    private void parseServiceRequirement(int sReq) {
        for (DefaultServiceRequirement s : DefaultServiceRequirement.values()) {
            if (s.value == sReq) {
                this.mServiceRequirement = s;
                return;
            }
        }
        Log.w("DefaultMagstripeServiceCode", "Unknown ServiceRequirement: " + sReq);
        this.mServiceRequirement = DefaultServiceRequirement.UNKNOWN;
    }

    @Override
    public String getServiceCode() {
        return mServiceCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof DefaultMagstripeServiceCode)) {
            return false;
        }
        DefaultMagstripeServiceCode that = (DefaultMagstripeServiceCode) o;
        return this.mServiceCode != null ? this.mServiceCode.equals(that.mServiceCode) : that.mServiceCode == null;
    }

    @Override
    public int hashCode() {
        return this.mServiceCode != null ? this.mServiceCode.hashCode() : 0;
    }

    @Override
    public boolean serviceCodeIndicatesChipPresent() {
        // Chip is reported for interchange digits 2 and 6, so "201" and "601" are true and "101"
        // is false.
        return InterchangeRequirement.INTERNATIONAL_EXCHANGE_OK_USE_ICC.equals(this.mInterchangeRequirement) || InterchangeRequirement.NATIONAL_INTERCHANGE_ONLY_EXCEPT_UNDER_BILATERAL_AGREEMENT_USE_ICC.equals(this.mInterchangeRequirement);
    }

    @Override
    public boolean serviceCodeIndicatesPINRequired() {
        // PIN is required for service digits 0, 3 and 5. For example, "220" is true.
        return DefaultServiceRequirement.ATM_ONLY_PIN_REQUIRED.equals(this.mServiceRequirement) || DefaultServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_REQUIRED.equals(this.mServiceRequirement) || DefaultServiceRequirement.NO_RESTRICTIONS_PIN_REQUIRED.equals(this.mServiceRequirement);
    }

    @Override
    public boolean serviceCodeIndicatesPINWhenFeasible() {
        // "Where feasible" covers digits 6 and 7 only, so it never overlaps with PIN required.
        return DefaultServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_WHERE_FEASIBLE.equals(this.mServiceRequirement) || DefaultServiceRequirement.NO_RESTRICTIONS_PIN_WHERE_FEASIBLE.equals(this.mServiceRequirement);
    }

    @Override
    public boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
        // Goods are allowed for service digits 0, 1, 2, 5, 6 and 7. Digits 3 (ATM only), 4 (cash
        // only) and UNKNOWN give false.
        return DefaultServiceRequirement.GOODS_AND_SERVICES_ONLY.equals(this.mServiceRequirement) || DefaultServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_REQUIRED.equals(this.mServiceRequirement) || DefaultServiceRequirement.GOODS_AND_SERVICES_ONLY_PIN_WHERE_FEASIBLE.equals(this.mServiceRequirement) || DefaultServiceRequirement.NO_RESTRICTIONS.equals(this.mServiceRequirement) || DefaultServiceRequirement.NO_RESTRICTIONS_PIN_REQUIRED.equals(this.mServiceRequirement) || DefaultServiceRequirement.NO_RESTRICTIONS_PIN_WHERE_FEASIBLE.equals(this.mServiceRequirement);
    }

    @Override
    public String toString() {
        return "DefaultMagstripeServiceCode{mServiceCode='" + this.mServiceCode + '\'' + ", mInterchangeRequirement=" + this.mInterchangeRequirement + ", mAuthorizationRequirement=" + this.mAuthorizationRequirement + ", mServiceRequirement=" + this.mServiceRequirement + '}';
    }

    /**
     * Each constant holds the first digit that selects it; UNKNOWN's -1 is never matched by a
     * digit.
     */
    public enum InterchangeRequirement {
        INTERNATIONAL_EXCHANGE_OK(1),
        INTERNATIONAL_EXCHANGE_OK_USE_ICC(2),
        NATIONAL_INTERCHANGE_ONLY_EXCEPT_UNDER_BILATERAL_AGREEMENT(5),
        NATIONAL_INTERCHANGE_ONLY_EXCEPT_UNDER_BILATERAL_AGREEMENT_USE_ICC(6),
        NO_INTERCHANGE_EXCEPT_UNDER_BILATERAL_AGREEMENT(7),
        TEST(9),
        UNKNOWN(-1);
        final int value;

        private InterchangeRequirement(int value) {
            this.value = value;
        }
    }

    /**
     * Each constant holds the second digit that selects it.
     */
    public enum AuthorizationRequirement {
        NORMAL(0),
        ONLINE(2),
        ONLINE_EXCEPT_UNDER_BILATERAL_AGREEMENT(4),
        UNKNOWN(-1);
        final int value;

        private AuthorizationRequirement(int value) {
            this.value = value;
        }
    }

    /**
     * Each constant holds the third digit that selects it, from 0 to 7.
     */
    public enum DefaultServiceRequirement {
        NO_RESTRICTIONS_PIN_REQUIRED(0),
        NO_RESTRICTIONS(1),
        GOODS_AND_SERVICES_ONLY(2),
        ATM_ONLY_PIN_REQUIRED(3),
        CASH_ONLY(4),
        GOODS_AND_SERVICES_ONLY_PIN_REQUIRED(5),
        NO_RESTRICTIONS_PIN_WHERE_FEASIBLE(6),
        GOODS_AND_SERVICES_ONLY_PIN_WHERE_FEASIBLE(7),
        UNKNOWN(-1);
        final int value;

        private DefaultServiceRequirement(int value) {
            this.value = value;
        }
    }
}
