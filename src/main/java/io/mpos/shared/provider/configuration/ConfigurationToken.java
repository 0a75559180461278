/*
 * Wraps a single identifier string as an immutable value whose equality and hash code depend only
 * on that identifier. This lets tokens be compared and kept in sets or lists, such as a
 * configuration's deprecated tokens.
 */
package io.mpos.shared.provider.configuration;

/**
 * Identifies one version of the merchant configuration issued by the backend.
 */
public class ConfigurationToken {

    private final String mIdentifier;

    public ConfigurationToken(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfigurationToken)) return false;
        ConfigurationToken that = (ConfigurationToken) o;
        // Two tokens whose identifiers are both null count as equal, which agrees with hashCode
        // giving 0 for a null identifier.
        return mIdentifier != null ? mIdentifier.equals(that.mIdentifier) : that.mIdentifier == null;
    }

    @Override
    public int hashCode() {
        return mIdentifier != null ? mIdentifier.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ConfigurationToken{identifier='" + mIdentifier + "'}";
    }
}
