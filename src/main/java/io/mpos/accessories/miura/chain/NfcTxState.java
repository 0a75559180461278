/*
 * Tracks which card technology an NFC transaction handler currently follows.
 */
package io.mpos.accessories.miura.chain;

enum NfcTxState {
    UNKNOWN,
    NFC,
    ALTERNATIVE_CARD,
    ALTERNATIVE_CARD_AWAITING_OTHER_INTERFACE_USED;
}
