/*
 * Maps single-byte cardholder verification method codes to constants, and falls back to UNKNOWN
 * when no code matches.
 */
package io.mpos.accessories.miura.tlv;

public enum CardholderVerificationMethod {
    OFFLINE_PIN_PLAINTEXT((byte) 0x01),
    ONLINE_PIN_ENCIPHERED((byte) 0x02),
    CUSTOMER_DEVICE_CVM((byte) 0x03),
    OFFLINE_PIN_ENCIPHERED((byte) 0x04),
    NO_CVM((byte) 0x1F),
    NO_CVM_2((byte) 0x00),
    UNKNOWN((byte) 0xFF);

    private byte code;

    CardholderVerificationMethod(byte code) {
        this.code = code;
    }

    /**
     * Scans the constants in declaration order and returns the first match; for example 0x1F gives
     * NO_CVM, 0x00 gives NO_CVM_2 and 0x7F gives UNKNOWN.
     */
    public static CardholderVerificationMethod fromCode(byte code) {
        for (CardholderVerificationMethod cardholderVerificationMethod : getValues()) {
            if (cardholderVerificationMethod.code == code) {
                return cardholderVerificationMethod;
            }
        }
        return UNKNOWN;
    }

    public static CardholderVerificationMethod[] getValues() {
        return values().clone();
    }
}
