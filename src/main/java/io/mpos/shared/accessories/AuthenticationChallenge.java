/*
 * Holds a data string and a KSN string and compares instances by both values. setAndEncodeData
 * fills the data from raw bytes by Base64-encoding them and trimming the result.
 */
package io.mpos.shared.accessories;

import io.mpos.shared.helper.Helper;

public class AuthenticationChallenge {

    String mData;
    String mKSN;

    /**
     * Leaves both fields null until they are set.
     */
    public AuthenticationChallenge() {

    }

    public AuthenticationChallenge(String data, String ksn) {
        this.mData = data;
        this.mKSN = ksn;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuthenticationChallenge)) return false;

        AuthenticationChallenge that = (AuthenticationChallenge) o;

        // Null-aware comparison of each field: two nulls match, but one null against a value does
        // not.
        if (mData != null ? !mData.equals(that.mData) : that.mData != null) return false;
        if (mKSN != null ? !mKSN.equals(that.mKSN) : that.mKSN != null) return false;

        return true;
    }

    public String getData() {
        return mData;
    }

    public String getKsn() {
        return mKSN;
    }

    @Override
    public int hashCode() {
        // Combines both fields with the multiplier 31, counting a null field as 0, so objects that
        // are equal under equals hash alike.
        int result = mData != null ? mData.hashCode() : 0;
        result = 31 * result + (mKSN != null ? mKSN.hashCode() : 0);
        return result;
    }

    public void setAndEncodeData(byte[] data) {
        // Trimming strips leading and trailing whitespace from the encoded text, such as a
        // trailing line break, before it is stored.
        mData = Helper.encodeBase64(data).trim();
    }

    public void setData(String data) {
        this.mData = data;
    }

    public void setKsn(String ksn) {
        this.mKSN = ksn;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AuthenticationChallenge{");
        sb.append("mData='").append(mData).append('\'');
        sb.append(", mKSN='").append(mKSN).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
