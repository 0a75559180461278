/*
 * Lists the card fields a prompt can name, each with the one-byte code sent to the terminal.
 */
package io.mpos.accessories.miura.messages.apdu;

public enum CardField {

    PAN((byte) 0x01),
    EXPIRY_DATE_YYMM((byte) 0x04),
    CVV((byte) 0x06);

    private byte code;

    CardField(byte code) {
        this.code = code;
    }

    final byte getCode() {
        return code;
    }

}
