/*
 * Mutable holder for the postcode and street used in address checks, with equality and hashing
 * based on both fields.
 */
package io.mpos.shared.transactions;

public class DefaultAvsDetails implements AvsDetails {
    private String postcode;
    private String street;

    /**
     * Starts with empty strings, not null, so callers can read the fields without a null check.
     */
    public DefaultAvsDetails() {
        this.postcode = "";
        this.street = "";
    }

    public DefaultAvsDetails(String postcode, String street) {
        this.postcode = postcode;
        this.street = street;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DefaultAvsDetails)) return false;

        DefaultAvsDetails that = (DefaultAvsDetails) o;

        // Compares fields null-safely: two nulls are equal, but null and "" are not. The other
        // object must be a DefaultAvsDetails or a subclass of it.
        if (postcode != null ? !postcode.equals(that.postcode) : that.postcode != null) return false;
        return !(street != null ? !street.equals(that.street) : that.street != null);

    }

    @Override
    public String getPostcode() {
        return postcode;
    }

    @Override
    public String getStreet() {
        return street;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null counting as 0 and the usual 31 multiplier,
        // so objects that are equal also hash equally.
        int result = postcode != null ? postcode.hashCode() : 0;
        result = 31 * result + (street != null ? street.hashCode() : 0);
        return result;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    @Override
    public String toString() {
        return "DefaultAvsDetails{" +
                "postcode='" + postcode + '\'' +
                ", street='" + street + '\'' +
                '}';
    }
}
