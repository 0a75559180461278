/*
 * Describes one requirement an accessory must meet: a name and version, plus optional raw data,
 * signature and MD5/SHA-256 digest strings. All fields are mutable and any of them may be null.
 * Equality, hashing and toString compare and print the byte arrays by content rather than by
 * reference.
 */
package io.mpos.shared.provider;

import java.util.Arrays;

/**
 * Instances go into WhitelistAccessory's requirement lists, where list equality and hashing rely
 * on this class's equals and hashCode.
 */
public class WhitelistAccessoryRequirement {

    private String mName;
    private String mVersion;
    private byte[] mData;
    private byte[] mSignature;
    private String mMd5;
    private String mSha256;

    /**
     * Leaves every field null so they can be filled later through the setters.
     */
    @SuppressWarnings("unused")
    public WhitelistAccessoryRequirement() {
    }

    public WhitelistAccessoryRequirement(String name) {
        mName = name;
    }

    public WhitelistAccessoryRequirement(String name, String version) {
        mName = name;
        mVersion = version;
    }

    public byte[] getData() {
        return mData;
    }

    /**
     * The array is stored as given, so changing it later changes this object's equality and hash.
     */
    public void setData(byte[] data) {
        mData = data;
    }

    public byte[] getSignature() {
        return mSignature;
    }

    public void setSignature(byte[] signature) {
        mSignature = signature;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String md5) {
        mMd5 = md5;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getSha256() {
        return mSha256;
    }

    public void setSha256(String sha256) {
        mSha256 = sha256;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass, so a subclass instance never equals a plain WhitelistAccessoryRequirement
        // even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        WhitelistAccessoryRequirement that = (WhitelistAccessoryRequirement) o;

        // Arrays.equals compares contents, so two distinct arrays {1, 2} count as equal, while a
        // null array only equals another null array.
        if (mData != null ? !Arrays.equals(mData, that.mData) : that.mData != null) return false;
        if (mMd5 != null ? !mMd5.equals(that.mMd5) : that.mMd5 != null) return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mSha256 != null ? !mSha256.equals(that.mSha256) : that.mSha256 != null) return false;
        if (mSignature != null ? !Arrays.equals(mSignature, that.mSignature) : that.mSignature != null) return false;
        return mVersion != null ? mVersion.equals(that.mVersion) : that.mVersion == null;

    }

    /**
     * Uses Arrays.hashCode for the byte arrays to stay consistent with the content-based equals;
     * an object with all fields null hashes to 0.
     */
    @Override
    public int hashCode() {
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mVersion != null ? mVersion.hashCode() : 0);
        result = 31 * result + (mData != null ? Arrays.hashCode(mData) : 0);
        result = 31 * result + (mSignature != null ? Arrays.hashCode(mSignature) : 0);
        result = 31 * result + (mMd5 != null ? mMd5.hashCode() : 0);
        result = 31 * result + (mSha256 != null ? mSha256.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints the data and signature arrays in full as decimal byte lists, so large payloads
        // produce long strings.
        return "WhitelistAccessoryRequirement{" +
                "mName='" + mName + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mData='" + Arrays.toString(mData) + '\'' +
                ", mSignature='" + Arrays.toString(mSignature) + '\'' +
                ", mMd5='" + mMd5 + '\'' +
                ", mSha256='" + mSha256 + '\'' +
                '}';
    }
}
