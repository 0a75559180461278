/*
 * Holds the four byte arrays taken from a successful online PIN response: PIN block, key serial,
 * cipher text and session data. Each setter stores the array reference it is given, and each
 * getter returns that same reference without copying. equals and hashCode compare the contents of
 * the arrays, so two results built from equal bytes are equal.
 */
package io.mpos.accessories.miura.chain;

import java.util.Arrays;

public final class PinResult {
    private byte[] pinBlock;
    private byte[] keySerial;
    private byte[] cipherText;
    private byte[] sessionData;

    public final void setPinBlock(byte[] pinBlock) {
        this.pinBlock = pinBlock;
    }

    public final byte[] getPinBlock() {
        return this.pinBlock;
    }

    public final void setKeySerial(byte[] keySerial) {
        this.keySerial = keySerial;
    }

    public final byte[] getKeySerial() {
        return this.keySerial;
    }

    public final void setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
    }

    public final byte[] getCipherText() {
        return this.cipherText;
    }

    public final void setSessionData(byte[] sessionData) {
        this.sessionData = sessionData;
    }

    public final byte[] getSessionData() {
        return this.sessionData;
    }

    /**
     * Fields are compared in declaration order using Arrays.equals, so matching bytes in separate
     * arrays count as equal, and so does null in the same field of both results.
     */
    @Override
    public final boolean equals(Object other) {
        if(this == other) {
            return true;
        } else if(other != null) {
            if(this.getClass() != other.getClass()) {
                return false;
            } else {
                PinResult that = (PinResult)other;
                if(!Arrays.equals(this.pinBlock, that.pinBlock)) {
                    return false;
                } else if(!Arrays.equals(this.keySerial, that.keySerial)) {
                    return false;
                } else if(!Arrays.equals(this.cipherText, that.cipherText)) {
                    return false;
                } else {
                    return Arrays.equals(this.sessionData, that.sessionData);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Combines the array hashes using the multiplier 31, so the field order matters. This stays
     * consistent with equals because both use the same four fields by content.
     */
    @Override
    public final int hashCode() {
        int result = Arrays.hashCode(this.pinBlock);
        result = 31 * result + Arrays.hashCode(this.keySerial);
        result = 31 * result + Arrays.hashCode(this.cipherText);
        result = 31 * result + Arrays.hashCode(this.sessionData);
        return result;
    }
}
