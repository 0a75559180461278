/*
 * Holds the card data read for one payment as nullable strings. These are the masked account
 * number and masked track 2, sequence number, expiry, cardholder name, and data/KSN pairs for
 * SRED, PIN and MAC. Instances are filled through the constructor or setters and combined with
 * mergeWithIccInformation, which lets non-null values from another instance replace these. equals
 * and hashCode cover all eleven fields, so two instances are equal only when every field matches.
 */
package io.mpos.shared.paymentdetails;

/**
 * This class represents the card details of a payment.
 */
public class IccInformation {

    /**
     * All fields except the MAC pair are protected, so subclasses may assign them directly and
     * bypass setters such as the trim in setCardholderName.
     */
    protected String mMaskedAccountNumber;
    protected String mCardSequenceNUmber;
    protected String mExpirationDate;
    protected String mSredData;
    protected String mSredKSN;
    protected String mPinData;
    protected String mPinKSN;
    private String mMacData;
    private String mMacKSN;
    protected String mMaskedTrack2;
    protected String mCardholderName;

    /**
     * Leaves every field null.
     */
    public IccInformation() {
    }

    /**
     * Constructs an instance of {@link IccInformation}
     *
     * @param maskedAccountNumber   The masked card account number
     * @param cardSequenceNUmber    The card sequence number. Can be null.
     * @param expirationDate        The card expiration date
     * @param sredData              Secure Reading and Exchange of Data.
     * @param sredKSN               Key Serial Number.
     */
    public IccInformation(String maskedAccountNumber, String cardSequenceNUmber, String expirationDate, String sredData, String sredKSN) {
        // This form leaves PIN data and KSN, MAC data and KSN, masked track 2 and cardholder name
        // null.
        mMaskedAccountNumber = maskedAccountNumber;
        mCardSequenceNUmber = cardSequenceNUmber;
        mExpirationDate = expirationDate;
        mSredData = sredData;
        mSredKSN = sredKSN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a plain
        // IccInformation, which keeps equals symmetric across the hierarchy.
        if (o == null || getClass() != o.getClass()) return false;

        IccInformation that = (IccInformation) o;

        // Each check is null-safe: two nulls match, while null against a value does not. The name
        // is compared as stored, after any trim done by setCardholderName.
        if (mCardSequenceNUmber != null ? !mCardSequenceNUmber.equals(that.mCardSequenceNUmber) : that.mCardSequenceNUmber != null)
            return false;
        if (mCardholderName != null ? !mCardholderName.equals(that.mCardholderName) : that.mCardholderName != null)
            return false;
        if (mExpirationDate != null ? !mExpirationDate.equals(that.mExpirationDate) : that.mExpirationDate != null)
            return false;
        if (mMaskedAccountNumber != null ? !mMaskedAccountNumber.equals(that.mMaskedAccountNumber) : that.mMaskedAccountNumber != null)
            return false;
        if (mMaskedTrack2 != null ? !mMaskedTrack2.equals(that.mMaskedTrack2) : that.mMaskedTrack2 != null)
            return false;
        if (mPinData != null ? !mPinData.equals(that.mPinData) : that.mPinData != null)
            return false;
        if (mPinKSN != null ? !mPinKSN.equals(that.mPinKSN) : that.mPinKSN != null)
            return false;
        if (mMacData != null ? !mMacData.equals(that.mMacData) : that.mMacData != null)
            return false;
        if (mMacKSN != null ? !mMacKSN.equals(that.mMacKSN) : that.mMacKSN != null)
            return false;
        if (mSredData != null ? !mSredData.equals(that.mSredData) : that.mSredData != null)
            return false;
        if (mSredKSN != null ? !mSredKSN.equals(that.mSredKSN) : that.mSredKSN != null)
            return false;

        return true;
    }

    /**
     * Returns the card sequence number
     *
     * @return the card sequence number
     */
    public String getCardSequenceNumber() {
        return mCardSequenceNUmber;
    }

    /**
     * Returns the card holder name.
     *
     * @return the card holder name
     */
    public String getCardholderName() {
        return mCardholderName;
    }

    /**
     * Returns the card expiry date.
     *
     * @return the card expiry date
     */
    public String getExpirationDate() {
        return mExpirationDate;
    }

    /**
     * MAC data and its KSN have no constructor parameters and are set only through their setters
     * or a merge.
     */
    public String getMacData() {
        return mMacData;
    }

    public String getMacKSN() {
        return mMacKSN;
    }

    /**
     * Returns the masked card account number
     *
     * @return the masked card account number
     */
    public String getMaskedAccountNumber() {
        return mMaskedAccountNumber;
    }

    public String getMaskedTrack2() {
        return mMaskedTrack2;
    }

    public String getPinData() {
        return mPinData;
    }

    public String getPinKSN() {
        return mPinKSN;
    }

    /**
     * Returns the sred data.
     *
     * @return the sred data
     */
    public String getSredData() {
        return mSredData;
    }

    /**
     * Returns the sred key serial number
     *
     * @return the sred key serial number
     */
    public String getSredKSN() {
        return mSredKSN;
    }

    @Override
    public int hashCode() {
        // Combines the same eleven fields as equals, using the 31 multiplier and 0 for nulls. The
        // order differs from equals, but equal objects still produce equal hashes.
        int result = mMaskedAccountNumber != null ? mMaskedAccountNumber.hashCode() : 0;
        result = 31 * result + (mCardSequenceNUmber != null ? mCardSequenceNUmber.hashCode() : 0);
        result = 31 * result + (mExpirationDate != null ? mExpirationDate.hashCode() : 0);
        result = 31 * result + (mSredData != null ? mSredData.hashCode() : 0);
        result = 31 * result + (mSredKSN != null ? mSredKSN.hashCode() : 0);
        result = 31 * result + (mPinData != null ? mPinData.hashCode() : 0);
        result = 31 * result + (mPinKSN != null ? mPinKSN.hashCode() : 0);
        result = 31 * result + (mMacData != null ? mMacData.hashCode() : 0);
        result = 31 * result + (mMacKSN != null ? mMacKSN.hashCode() : 0);
        result = 31 * result + (mMaskedTrack2 != null ? mMaskedTrack2.hashCode() : 0);
        result = 31 * result + (mCardholderName != null ? mCardholderName.hashCode() : 0);
        return result;
    }

    /**
     * Overlays the argument field by field: each non-null field there replaces the one here, and a
     * null there keeps the current value, so data accumulates across several reads. For example,
     * if this has expiry E and no PIN data and the argument has PIN data P and a null expiry, the
     * result keeps E and gains P. A null argument changes nothing. Empty strings are non-null and
     * do overwrite.
     */
    public void mergeWithIccInformation(IccInformation iccInformation) {
        if (iccInformation == null) {
            return;
        }

        if (iccInformation.mMaskedAccountNumber != null) {
            mMaskedAccountNumber = iccInformation.mMaskedAccountNumber;
        }

        if (iccInformation.mCardSequenceNUmber != null) {
            mCardSequenceNUmber = iccInformation.mCardSequenceNUmber;
        }

        if (iccInformation.mExpirationDate != null) {
            mExpirationDate = iccInformation.mExpirationDate;
        }

        if (iccInformation.mSredData != null) {
            mSredData = iccInformation.mSredData;
        }

        if (iccInformation.mSredKSN != null) {
            mSredKSN = iccInformation.mSredKSN;
        }

        if (iccInformation.mPinData != null) {
            mPinData = iccInformation.mPinData;
        }

        if (iccInformation.mPinKSN != null) {
            mPinKSN = iccInformation.mPinKSN;
        }

        if (iccInformation.mMacData != null) {
            mMacData = iccInformation.mMacData;
        }

        if (iccInformation.mMacKSN != null) {
            mMacKSN = iccInformation.mMacKSN;
        }

        if (iccInformation.mMaskedTrack2 != null) {
            mMaskedTrack2 = iccInformation.mMaskedTrack2;
        }

        // Copied as stored in the argument, without passing through setCardholderName, so no
        // further trim is applied.
        if (iccInformation.mCardholderName != null) {
            mCardholderName = iccInformation.mCardholderName;
        }
    }

    /**
     * Setters store values as given, null included, unlike the merge, which ignores nulls; only
     * setCardholderName alters its input.
     */
    public void setCardSequenceNumber(String value) {
        mCardSequenceNUmber = value;
    }

    public void setCardholderName(String cardholderName) {
        // Surrounding whitespace is stripped before storing, so "  A B  " becomes "A B"; null
        // stays null.
        mCardholderName = cardholderName != null ? cardholderName.trim() : cardholderName;
    }

    public void setExpirationDate(String value) {
        mExpirationDate = value;
    }

    public void setMacData(String macData) {
        mMacData = macData;
    }

    public void setMacKSN(String macKSN) {
        mMacKSN = macKSN;
    }

    public void setMaskedAccountNumber(String maskedAccountNumber) {
        mMaskedAccountNumber = maskedAccountNumber;
    }

    public void setMaskedTrack2(String maskedTrack2) {
        mMaskedTrack2 = maskedTrack2;
    }

    public void setPinData(String pinData) {
        mPinData = pinData;
    }

    public void setPinKSN(String pinKSN) {
        mPinKSN = pinKSN;
    }

    public void setSredData(String value) {
        mSredData = value;
    }

    public void setSredKSN(String value) {
        mSredKSN = value;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, quoted, with an unset field shown as null.
        return "IccInformation{" +
                "mMaskedAccountNumber='" + mMaskedAccountNumber + '\'' +
                ", mCardSequenceNUmber='" + mCardSequenceNUmber + '\'' +
                ", mExpirationDate='" + mExpirationDate + '\'' +
                ", mSredData='" + mSredData + '\'' +
                ", mSredKSN='" + mSredKSN + '\'' +
                ", mPinData='" + mPinData + '\'' +
                ", mPinKSN='" + mPinKSN + '\'' +
                ", mMacData='" + mMacData + '\'' +
                ", mMacKSN='" + mMacKSN + '\'' +
                ", mMaskedTrack2='" + mMaskedTrack2 + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                '}';
    }
}
