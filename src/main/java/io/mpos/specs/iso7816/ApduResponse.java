package io.mpos.specs.iso7816;

import java.nio.ByteBuffer;

/**
 * This class represents a (R-)APDU.
 */
public class ApduResponse {

    // Normal Processing
    public static final int CODE_NORMAL_PROCESSING = 0x10; // In SW1
    // Warning processing
    // 0x62 (control byte 1) or 0x63
    public static final int CODE_WARNING_PROCESSING = 0x20;
    // Execution error
    // 0x64 to 0x66
    public static final int CODE_EXECUTION_ERROR = 0x30;
    // Checking error
    // 0x67 to 0x6F
    public static final int CODE_CHECKING_ERROR = 0x40;

    private final byte sw1;
    private final byte sw2;
    private byte[] data = null;

    public ApduResponse(byte sw1, byte sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    public ApduResponse(byte sw1, byte sw2, byte[] data) {
        this.sw1 = sw1;
        this.sw2 = sw2;
        this.data = data;
    }

    /**
     * The trailer holds the status. For example, {0x01, 0x02, 0x90, 0x00} gives data {0x01, 0x02},
     * SW1 0x90 and SW2 0x00.
     */
    public static ApduResponse deserialize(byte[] array) {
        final int arrayLength = array.length;

        if(arrayLength < 2) {
            throw new IllegalArgumentException("The given byte array is too short (length <= 2)");
        }

        final int restLength = arrayLength - 2;
        // An input of exactly 2 bytes yields an empty array, not null, so hasData() is still true.
        byte[] data = new byte[restLength];
        System.arraycopy(array, 0, data, 0, data.length);
        final byte sw1 = array[restLength];
        final byte sw2 = array[restLength+1];
        return new ApduResponse(sw1, sw2, data);
    }

    public byte[] getData() {
        return data;
    }

    public int getSWCode() {
        // Normal Processing
        if(this.sw1 == (byte)(0x90) && this.sw2 == 0x00) {
            return CODE_NORMAL_PROCESSING;
        }

        // Normal Processing, but with more data!
        if(this.sw1 == (byte)(0x61)) {
            return CODE_NORMAL_PROCESSING;
        }

        // Warning processing
        if(this.sw1 == (byte)(0x62) || this.sw1 == (byte)(0x63)) {
            return CODE_WARNING_PROCESSING;
        }

        // 0x64 or 0x65
        if(this.sw1 == (byte)(0x64) || this.sw1 == (byte)(0x65)) {
            return CODE_EXECUTION_ERROR;
        }

        // 0x66
        if(this.sw1 == (byte)(0x66)) return CODE_EXECUTION_ERROR;

        // Checking error
        // SW1 0x67 with SW2=0x00
        if(this.sw1 == (byte)(0x67) && this.sw2 == 0x00) {
            return CODE_CHECKING_ERROR;
        }

        // SW1 0x68 or 0x69
        if(this.sw1 == (byte)(0x68) || this.sw1 == (byte)(0x69)) {
            return CODE_CHECKING_ERROR;
        }

        // SW1 0x6a
        if(this.sw1 == (byte)(0x6a)) {
            return CODE_CHECKING_ERROR;
        }

        // SW1 0x6b with SW2=0x00
        if(this.sw1 == (byte)(0x6b) && this.sw2 == 0x00) {
            return CODE_CHECKING_ERROR;
        }

        // SW1 0x6c
        if(this.sw1 == (byte)(0x6c)) {
            return CODE_CHECKING_ERROR;
        }

        // SW1 0x6d with SW2=0x00
        if(this.sw1 == (byte)(0x6d) && this.sw2 == 0x00) {
            return CODE_CHECKING_ERROR;
        }

        // SW1 0x6e with SW2=0x00
        if(this.sw1 == (byte)(0x6e) && this.sw2 == 0x00) {
            return CODE_CHECKING_ERROR;
        }

        // SW1 0x6f with SW2=0x00
        if(this.sw1 == (byte)(0x6f) && this.sw2 == 0x00) {
            return CODE_CHECKING_ERROR;
        }

        // Any other status is treated as an execution error
        return CODE_EXECUTION_ERROR;
    }

    public byte getSw1() {
        return sw1;
    }

    public byte getSw2() {
        return sw2;
    }

    public boolean hasData() {
        // This is false only for objects built with the two-argument constructor. deserialize
        // always sets an array, even an empty one.
        return this.data != null;
    }

    /**
     * Writes the bytes in deserialize order: data first, then SW1 and SW2.
     */
    public byte[] serialize() {
        ByteBuffer buff;

        if(this.hasData()) {
            buff = ByteBuffer.allocate(this.data.length + 2);
            buff.put(this.data);
        } else {
            buff = ByteBuffer.allocate(2);
        }

        buff.put(this.sw1);
        buff.put(this.sw2);

        return buff.array();
    }
}
