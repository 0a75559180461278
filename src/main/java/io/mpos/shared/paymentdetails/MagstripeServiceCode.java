/*
 * Declares what a magstripe service code can report: chip presence, goods-and-services permission,
 * PIN requirements, and the raw code.
 */
package io.mpos.shared.paymentdetails;

public interface MagstripeServiceCode {

    boolean serviceCodeIndicatesChipPresent();

    boolean serviceCodeIndicatesGoodsAndServicesAllowed();

    boolean serviceCodeIndicatesPINRequired();

    boolean serviceCodeIndicatesPINWhenFeasible();

    String getServiceCode();

}
