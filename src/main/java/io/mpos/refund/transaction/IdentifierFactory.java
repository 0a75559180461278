/*
 * Generates random UUID-based strings, with or without dashes, for use as identifiers and record
 * keys.
 */
package io.mpos.refund.transaction;

import java.util.UUID;

public class IdentifierFactory {
    /**
     * Random UUID with the dashes stripped, giving 32 hex characters.
     */
    public String generateIdentifier() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Keeps the dashes, so the result is 36 characters instead of 32.
     */
    public String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /** Key for a stored record: a fresh identifier on every call. */
    public String createKey() {
        return generateIdentifier();
    }

}
