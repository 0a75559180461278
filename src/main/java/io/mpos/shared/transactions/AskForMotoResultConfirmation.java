/*
 * Outcome values for a CVV and address match check, plus unknown and unchecked states.
 */
package io.mpos.shared.transactions;

public enum AskForMotoResultConfirmation {
    UNKNOWN,
    ALL_MATCH,
    CVV_MATCH_ONLY,
    ADDRESS_MATCH_ONLY,
    NO_DATA_MATCHES,
    DATA_NOT_CHECKED;
}
