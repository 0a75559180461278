/*
 * Carries a named byte payload with an optional MD5 string as a mutable value; equality and hash
 * codes use all three fields, comparing the payload by content.
 */
package io.mpos.shared.accessories.modules;

import java.util.Arrays;

/**
 * Bundle of accessory file name, payload and md5, to pass from server sdk generation to the file transfer of a
 * provider.
 */
public class AccessoryFile {
    private String mFilename;
    private byte[] mPayload;
    /**
     * Stays null until setMD5 is called, since the constructor sets only the name and payload.
     */
    private String mMD5;

    public AccessoryFile(String filename, byte[] payload) {
        mFilename = filename;
        mPayload = payload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccessoryFile that = (AccessoryFile) o;

        if (mFilename != null ? !mFilename.equals(that.mFilename) : that.mFilename != null) return false;
        // Arrays.equals compares element by element, so two distinct arrays with the same bytes
        // count as equal, and two null payloads are equal too.
        if (!Arrays.equals(mPayload, that.mPayload)) return false;
        return !(mMD5 != null ? !mMD5.equals(that.mMD5) : that.mMD5 != null);

    }

    public String getFilename() {
        return mFilename;
    }

    public String getMD5() {
        return mMD5;
    }

    /**
     * Hands out the held array itself, so changing its bytes changes later equals and hashCode
     * results.
     */
    public byte[] getPayload() {
        return mPayload;
    }

    @Override
    public int hashCode() {
        int result = mFilename != null ? mFilename.hashCode() : 0;
        result = 31 * result + Arrays.hashCode(mPayload);
        result = 31 * result + (mMD5 != null ? mMD5.hashCode() : 0);
        return result;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setMD5(String MD5) {
        mMD5 = MD5;
    }

    public void setPayload(byte[] payload) {
        mPayload = payload;
    }

    @Override
    public String toString() {
        // Prints only the payload length, or "null!" when there is none, rather than the bytes.
        return "AccessoryFile{" +
                "mFilename='" + mFilename + '\'' +
                ", mPayload.length=" + ((mPayload != null) ? mPayload.length : "null!") +
                ", mMD5='" + mMD5 + '\'' +
                '}';
    }
}
