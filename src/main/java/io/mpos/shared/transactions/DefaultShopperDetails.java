package io.mpos.shared.transactions;

import io.mpos.transactions.ShopperDetails;

/**
 * The Class DefaultShopperDetails.
 *
 */
public class DefaultShopperDetails implements ShopperDetails {

    /**
     * Both fields stay null until set or merged; there is no constructor giving them defaults.
     */
    private String mIdentifier;
    private String mEmail;

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Merges the specified shopper details.
     *
     * @param shopperDetails
     *            the shopper details
     */
    public void mergeWithShopperDetails(ShopperDetails shopperDetails) {
        // Unlike the refund details merge, a null argument throws a NullPointerException, and null
        // fields in the source clear the values here.
        mEmail = shopperDetails.getEmail();
        mIdentifier = shopperDetails.getIdentifier();
    }

    /**
     * Sets the email.
     *
     * @param email
     *            the new email
     */
    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Sets the identifier.
     *
     * @param identifier
     *            the new identifier
     */
    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    @Override
    public String toString() {
        return "DefaultShopperDetails{" + "mIdentifier='" + mIdentifier + '\'' + ", mEmail='" + mEmail + '\'' + '}';
    }
}
