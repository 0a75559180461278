/*
 * Stands in for a parsed code with the fixed value "101": no chip, no PIN, and goods allowed. It
 * holds no state. It does not override equals or hashCode, so two instances are equal only by
 * identity.
 */
package io.mpos.internal.magstripe;

import io.mpos.shared.paymentdetails.MagstripeServiceCode;

public class DummySignatureMagstripeServiceCode implements MagstripeServiceCode {

    @Override
    public String getServiceCode() {
        // The same literal appears in toString, so the two must be changed together.
        return "101";
    }

    @Override
    public boolean serviceCodeIndicatesChipPresent() {
        return false;
    }

    @Override
    public boolean serviceCodeIndicatesPINRequired() {
        return false;
    }

    @Override
    public boolean serviceCodeIndicatesPINWhenFeasible() {
        return false;
    }

    @Override
    public boolean serviceCodeIndicatesGoodsAndServicesAllowed() {
        // This is the only query that returns true.
        return true;
    }

    @Override
    public String toString() {
        return "DummySignatureMagstripeServiceCode{"
                + "mServiceCode='" + "101" + '\''
                + ", mInterchangeDesignator=" + "1"
                + ", mServiceRequirement=" + "01"
                + '}';
    }

}
