/*
 * Exposes shopper data as two getters: an email and an identifier.
 */
package io.mpos.transactions;

public interface ShopperDetails {
    String getEmail();

    String getIdentifier();
}
