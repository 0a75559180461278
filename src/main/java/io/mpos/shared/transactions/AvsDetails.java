/*
 * Read-only view of the postcode and street used in address checks.
 */
package io.mpos.shared.transactions;

public interface AvsDetails {

    String getPostcode();

    String getStreet();

}
