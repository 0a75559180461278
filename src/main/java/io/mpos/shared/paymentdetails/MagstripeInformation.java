package io.mpos.shared.paymentdetails;

import io.mpos.internal.magstripe.DummySignatureMagstripeServiceCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.provider.CardHelper;

/**
 * Class to store magstripe information.
 *
 */
public class MagstripeInformation {

    /**
     * Masked track 2 data at least this long is treated as ISO format for American Express;
     * anything shorter is treated as ANSI.
     */
    private static final int AMEX_ISO_TRACK_LENGTH = 37;

    private String mMaskedAccountNumber;
    private MagstripeServiceCode mServiceCode;
    private String mSredData, mSredKSN;
    private String mPinData, mPinKSN;
    private String mMacData, mMacKSN;
    private String mMaskedTrack2;
    private String mUnencryptedTrack1, mUnencryptedTrack2, mUnencryptedTrack3;
    private String mCardholderName;
    private byte[] mRawTrack2;
    private Format mFormat;

    /**
     * Instantiates new magstripe information.
     */
    public MagstripeInformation() {
    }

    /**
     * Instantiates new magstripe information.
     *
     * @param track2 the track2 data, masked before it is stored
     */
    public MagstripeInformation(String track2) {
        // Only the masked form of track 2 is kept, so every value below is derived from the masked
        // string, not the raw input.
        mMaskedTrack2 = CardHelper.maskTrack2Data(track2);
        mMaskedAccountNumber = CardHelper.parseAccountNumberFromTrack2(mMaskedTrack2);
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(mMaskedAccountNumber, true);
        // The format must be known before the service code is read, because only ISO tracks get a
        // parsed service code.
        mFormat = parseFormat(scheme, mMaskedTrack2);
        // Non-ISO tracks get an empty service code object rather than null, so callers can query
        // it without a null check.
        mServiceCode = (mFormat == Format.ISO) ? MagstripeServiceCodeFactory.build(scheme, CardHelper.parseServiceCodeFromTrack2(mMaskedTrack2)) : new DummySignatureMagstripeServiceCode();
    }

    /**
     * Instantiates new magstripe information.
     *
     * @param accountNumber account number, masked before it is stored
     * @param serviceCode   service code
     */
    public MagstripeInformation(String accountNumber, String serviceCode) {
        // This path has no track data, so the format is always ISO and the masked track 2 stays
        // null.
        mMaskedAccountNumber = CardHelper.maskAccountNumber(accountNumber);
        PaymentDetailsScheme scheme = CardHelper.schemeForAccountNumber(mMaskedAccountNumber, true);
        mFormat = Format.ISO;
        // A null service code yields an empty service code object instead of passing null to the
        // factory.
        mServiceCode = (serviceCode != null) ? MagstripeServiceCodeFactory.build(scheme, serviceCode) : new DummySignatureMagstripeServiceCode();
    }

    /**
     * Schemes other than American Express are always ISO; only American Express is decided by
     * track length.
     */
    private Format parseFormat(PaymentDetailsScheme scheme, final String maskedTrack2) {
        switch (scheme) {
            case AMERICAN_EXPRESS:
                if (maskedTrack2.length() >= AMEX_ISO_TRACK_LENGTH) {
                    return Format.ISO;
                } else {
                    return Format.ANSI;
                }
            default:
                return Format.ISO;
        }
    }

    /**
     * Gets the cardholder name.
     *
     * @return the cardholder name
     */
    public String getCardholderName() {
        return mCardholderName;
    }

    /**
     * Gets the MAC data.
     *
     * @return the MAC data
     */
    public String getMacData() {
        return mMacData;
    }

    /**
     * Gets the MAC KSN.
     *
     * @return the MAC KSN
     */
    public String getMacKSN() {
        return mMacKSN;
    }

    /**
     * Gets the masked account number.
     *
     * @return the masked account number
     */
    public String getMaskedAccountNumber() {
        return mMaskedAccountNumber;
    }

    /**
     * Gets the masked track2.
     *
     * @return the masked track2
     */
    public String getMaskedTrack2() {
        return mMaskedTrack2;
    }

    /**
     * Gets the PIN data.
     *
     * @return the PIN data
     */
    public String getPinData() {
        return mPinData;
    }

    /**
     * Gets the PIN KSN.
     *
     * @return the PIN KSN
     */
    public String getPinKSN() {
        return mPinKSN;
    }

    /**
     * Gets the raw track2.
     *
     * @return the raw track2
     */
    public byte[] getRawTrack2() {
        return mRawTrack2;
    }

    /**
     * Gets the service code.
     *
     * @return the service code
     */
    public MagstripeServiceCode getServiceCode() {
        return mServiceCode;
    }

    /**
     * Gets the SRED data.
     *
     * @return the SRED data
     */
    public String getSredData() {
        return mSredData;
    }

    /**
     * Gets the SRED KSN.
     *
     * @return the SRED KSN
     */
    public String getSredKSN() {
        return mSredKSN;
    }

    public String getUnencryptedTrack1() {
        return mUnencryptedTrack1;
    }

    public String getUnencryptedTrack2() {
        return mUnencryptedTrack2;
    }

    public String getUnencryptedTrack3() {
        return mUnencryptedTrack3;
    }

    /**
     * Merge with other magstripe information, overriding values from this object.
     *
     * @param newMagstripeInformation the new magstripe information
     */
    public void mergeWithMagstripeInformation(MagstripeInformation newMagstripeInformation) {
        // A null argument makes the merge a no-op.
        if (newMagstripeInformation == null) {
            return;
        }

        if (newMagstripeInformation.mMaskedAccountNumber != null) {
            this.mMaskedAccountNumber = newMagstripeInformation.mMaskedAccountNumber;
        }

        if (newMagstripeInformation.mServiceCode != null) {
            this.mServiceCode = newMagstripeInformation.mServiceCode;
        }

        if (newMagstripeInformation.mSredData != null) {
            this.mSredData = newMagstripeInformation.mSredData;
        }

        if (newMagstripeInformation.mSredKSN != null) {
            this.mSredKSN = newMagstripeInformation.mSredKSN;
        }

        if (newMagstripeInformation.mPinData != null) {
            this.mPinData = newMagstripeInformation.mPinData;
        }

        if (newMagstripeInformation.mPinKSN != null) {
            this.mPinKSN = newMagstripeInformation.mPinKSN;
        }

        if (newMagstripeInformation.mMacData != null) {
            this.mMacData = newMagstripeInformation.mMacData;
        }

        if (newMagstripeInformation.mMacKSN != null) {
            this.mMacKSN = newMagstripeInformation.mMacKSN;
        }

        if (newMagstripeInformation.mMaskedTrack2 != null) {
            this.mMaskedTrack2 = newMagstripeInformation.mMaskedTrack2;
        }

        if (newMagstripeInformation.mUnencryptedTrack1 != null) {
            this.mUnencryptedTrack1 = newMagstripeInformation.mUnencryptedTrack1;
        }

        if (newMagstripeInformation.mUnencryptedTrack2 != null) {
            this.mUnencryptedTrack2 = newMagstripeInformation.mUnencryptedTrack2;
        }

        if (newMagstripeInformation.mRawTrack2 != null) {
            this.mRawTrack2 = newMagstripeInformation.mRawTrack2;
        }

        if (newMagstripeInformation.mFormat != null) {
            this.mFormat = newMagstripeInformation.mFormat;
        }

        if (newMagstripeInformation.mUnencryptedTrack3 != null) {
            this.mUnencryptedTrack3 = newMagstripeInformation.mUnencryptedTrack3;
        }

        if (newMagstripeInformation.mCardholderName != null) {
            this.mCardholderName = newMagstripeInformation.mCardholderName;
        }
    }

    /**
     * Sets the cardholder name.
     *
     * @param cardholderName the name of the cardholder
     */
    public void setCardholderName(String cardholderName) {
        this.mCardholderName = cardholderName;
    }

    /**
     * Sets the MAC data.
     *
     * @param macData the MAC data
     */
    public void setMacData(String macData) {
        this.mMacData = macData;
    }

    /**
     * Sets the MAC KSN.
     *
     * @param macKSN the MAC KSN
     */
    public void setMacKSN(String macKSN) {
        this.mMacKSN = macKSN;
    }

    /**
     * Sets the masked account number.
     *
     * @param maskedAccountNumber the masked account number
     */
    public void setMaskedAccountNumber(String maskedAccountNumber) {
        this.mMaskedAccountNumber = maskedAccountNumber;
    }

    /**
     * Sets the masked track2.
     *
     * @param maskedTrack2 the masked track2
     */
    public void setMaskedTrack2(String maskedTrack2) {
        this.mMaskedTrack2 = maskedTrack2;
    }

    /**
     * Sets the PIN data.
     *
     * @param pinData the PIN data
     */
    public void setPinData(String pinData) {
        this.mPinData = pinData;
    }

    /**
     * Sets the PIN KSN.
     *
     * @param pinKSN the PIN KSN
     */
    public void setPinKSN(String pinKSN) {
        this.mPinKSN = pinKSN;
    }

    /**
     * Sets the raw track2.
     *
     * @param rawTrack2 the raw track2
     */
    public void setRawTrack2(byte[] rawTrack2) {
        this.mRawTrack2 = rawTrack2;
    }

    /**
     * Sets the service code.
     *
     * @param serviceCode the service code
     */
    public void setServiceCode(MagstripeServiceCode serviceCode) {
        this.mServiceCode = serviceCode;
    }

    /**
     * Sets the SRED data.
     *
     * @param sredData the SRED data
     */
    public void setSredData(String sredData) {
        this.mSredData = sredData;
    }

    /**
     * Sets the SRED KSN.
     *
     * @param sredKSN the SRED KSN
     */
    public void setSredKSN(String sredKSN) {
        this.mSredKSN = sredKSN;
    }

    public void setUnencryptedTrack1(String unencryptedTrack1) {
        this.mUnencryptedTrack1 = unencryptedTrack1;
    }

    public void setUnencryptedTrack2(String unencryptedTrack2) {
        this.mUnencryptedTrack2 = unencryptedTrack2;
    }

    public void setUnencryptedTrack3(String unencryptedTrack3) {
        this.mUnencryptedTrack3 = unencryptedTrack3;
    }

    /**
     * The output includes the unencrypted track fields and the PIN, MAC and SRED data as they are
     * stored.
     */
    @Override
    public String toString() {
        return "MagstripeInformation{" +
                "mMaskedAccountNumber='" + mMaskedAccountNumber + '\'' +
                ", mServiceCode=" + mServiceCode +
                ", mSredData='" + mSredData + '\'' +
                ", mSredKSN='" + mSredKSN + '\'' +
                ", mPinData='" + mPinData + '\'' +
                ", mPinKSN='" + mPinKSN + '\'' +
                ", mMacData='" + mMacData + '\'' +
                ", mMacKSN='" + mMacKSN + '\'' +
                ", mMaskedTrack2='" + mMaskedTrack2 + '\'' +
                ", mUnencryptedTrack1='" + mUnencryptedTrack1 + '\'' +
                ", mUnencryptedTrack2='" + mUnencryptedTrack2 + '\'' +
                ", mUnencryptedTrack3='" + mUnencryptedTrack3 + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                ", mFormat=" + mFormat + '\'' +
                '}';
    }

    public enum Format {
        ISO, ANSI
    }

}
