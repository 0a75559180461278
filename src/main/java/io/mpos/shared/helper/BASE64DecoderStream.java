/*
 * Hands out decoded bytes from a three-byte buffer that decodeQuantum refills from four symbols of
 * the underlying stream whenever read() drains it. The bulk read and skip go through read() byte
 * by byte. Once padding or the end of input is seen, mEnd stops any further reading.
 */
package io.mpos.shared.helper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes base64 text while it is read. Line breaks and other whitespace are skipped; other
 * characters outside the alphabet are skipped too when errors are ignored, and fail the read
 * otherwise.
 */
public class BASE64DecoderStream extends FilterInputStream {

    /**
     * Maps an ASCII code to its 6-bit value, e.g. 'A' to 0, 'a' to 26, '0' to 52 and '/' to 63.
     * Every other index holds -1.
     */
    private static final int[] VALUES = new int[128];

    static {
        java.util.Arrays.fill(VALUES, -1);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < alphabet.length(); i++) {
            VALUES[alphabet.charAt(i)] = i;
        }
    }

    private final boolean mIgnoreErrors;
    private final byte[] mDecoded = new byte[3];
    private int mDecodedLength;
    private int mDecodedPosition;
    private boolean mEnd;

    public BASE64DecoderStream(InputStream in, boolean ignoreErrors) {
        super(in);
        mIgnoreErrors = ignoreErrors;
    }

    public BASE64DecoderStream(InputStream in) {
        this(in, false);
    }

    @Override
    public int read() throws IOException {
        if (mDecodedPosition == mDecodedLength && !decodeQuantum()) {
            return -1;
        }
        // Masking turns bytes 0x80 to 0xFF into 128 to 255, so only the end of data yields -1.
        return mDecoded[mDecodedPosition++] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = 0;
        while (count < length) {
            int b = read();
            if (b == -1) {
                break;
            }
            buffer[offset + count++] = (byte) b;
        }
        // A zero length returns 0 rather than -1.
        return count == 0 && length > 0 ? -1 : count;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && read() != -1) {
            skipped++;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        // This is an estimate: buffered bytes plus three quarters of the raw characters. For
        // example, 2 buffered and 10 raw gives 2 + 30/4 = 9. Skipped whitespace makes the estimate
        // too high.
        return (mDecodedLength - mDecodedPosition) + in.available() * 3 / 4;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Reads the next four base64 characters and decodes them into up to three bytes.
     */
    private boolean decodeQuantum() throws IOException {
        mDecodedPosition = 0;
        mDecodedLength = 0;
        if (mEnd) {
            return false;
        }
        int[] quantum = new int[4];
        int count = 0;
        int padding = 0;
        while (count < 4) {
            int c = in.read();
            if (c == -1) {
                mEnd = true;
                // A partial quantum, such as three symbols followed by the end of input, fails
                // here unless errors are ignored. When errors are ignored, it is decoded as far as
                // it goes.
                if (count != 0 && !mIgnoreErrors) {
                    throw new IOException("base64 data ends inside a quantum");
                }
                break;
            }
            if (c == '=') {
                padding++;
                quantum[count++] = 0;
                continue;
            }
            int value = c < 128 ? VALUES[c] : -1;
            // A real symbol after '=' is handled like an invalid one.
            if (value == -1 || padding > 0) {
                if (Character.isWhitespace(c) || mIgnoreErrors) {
                    continue;
                }
                throw new IOException("invalid base64 character: " + c);
            }
            quantum[count++] = value;
        }
        if (count < 2) {
            return false;
        }
        int bits = (quantum[0] << 18) | (quantum[1] << 12) | (count > 2 ? quantum[2] << 6 : 0) | (count > 3 ? quantum[3] : 0);
        // For example, 'QQ==' gives count 4 and padding 2, so min(3, 1) yields one byte, 65. Three
        // symbols without padding give two bytes.
        int bytes = Math.min(count - 1, 3 - padding);
        for (int i = 0; i < bytes; i++) {
            mDecoded[i] = (byte) (bits >> (16 - 8 * i));
        }
        mDecodedLength = bytes;
        // Padding marks the last quantum, so later input is never read.
        if (padding > 0) {
            mEnd = true;
        }
        return bytes > 0;
    }
}
