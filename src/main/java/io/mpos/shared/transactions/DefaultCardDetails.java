/*
 * Holds card data for a transaction, filled either through setters or from a magstripe read. The
 * magstripe constructor copies the unencrypted tracks and the masked number, and takes the card
 * number from unencrypted track 2. It parses the expiry from that track, or from the masked track
 * 2 when the unencrypted one is absent. mergeWithCardDetails later overwrites the holder, expiry,
 * fingerprint, masked number and scheme from another CardDetails, and leaves the card number and
 * tracks as they were.
 */
package io.mpos.shared.transactions;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.shared.paymentdetails.MagstripeInformation;
import io.mpos.shared.provider.CardHelper;
import io.mpos.transactions.CardDetails;

public class DefaultCardDetails implements CardDetails {
    private PaymentDetailsScheme mScheme;
    private String mCardHolderName;
    private String mCardNumber;

    /**
     * Both expiry fields stay 0 when nothing is set or parsed.
     */
    private int mExpiryMonth;
    private int mExpiryYear;

    private String mFingerprint;
    private String mMaskedCardNumber;

    private String mTrack1;
    private String mTrack2;
    private String mTrack3;

    public DefaultCardDetails () {

    }

    public DefaultCardDetails(MagstripeInformation magstripeInformation) {
        this.mTrack1 = magstripeInformation.getUnencryptedTrack1();
        this.mTrack2 = magstripeInformation.getUnencryptedTrack2();
        this.mTrack3 = magstripeInformation.getUnencryptedTrack3();
        this.mMaskedCardNumber = magstripeInformation.getMaskedAccountNumber();

        // Unencrypted track 2 is preferred because only it yields the card number. When it is
        // missing, the masked track 2 is used for the expiry alone and mCardNumber stays null.
        String trackToParse = magstripeInformation.getUnencryptedTrack2();
        if (trackToParse != null) {
            this.mCardNumber = CardHelper.parseAccountNumberFromTrack2(trackToParse);
        } else {
            trackToParse = magstripeInformation.getMaskedTrack2();
        }

        // The expiry is split into year and month text by CardHelper. A null part leaves its field
        // at 0, and non-numeric text makes Integer.parseInt throw NumberFormatException.
        String expiryDate = CardHelper.parseExpiryDateFromTrack2(trackToParse);
        String expiryYear = CardHelper.expiryYearFromExpiryDate(expiryDate);
        String expiryMonth = CardHelper.expiryMonthFromExpiryDate(expiryDate);

        if (expiryYear != null) {
            mExpiryYear = Integer.parseInt(expiryYear);
        }

        if (expiryMonth != null) {
            mExpiryMonth = Integer.parseInt(expiryMonth);
        }
    }

    @Override
    public String getCardHolderName() {
        return mCardHolderName;
    }

    @Override
    public String getCardNumber() {
        return mCardNumber;
    }

    @Override
    public int getExpiryMonth() {
        return mExpiryMonth;
    }

    @Override
    public int getExpiryYear() {
        return mExpiryYear;
    }

    @Override
    public String getFingerprint() {
        return mFingerprint;
    }

    @Override
    public String getMaskedCardNumber() {
        return mMaskedCardNumber;
    }

    @Override
    public PaymentDetailsScheme getScheme() {
        return mScheme;
    }

    @Override
    public String getTrack1() {
        return mTrack1;
    }

    @Override
    public String getTrack2() {
        return mTrack2;
    }

    @Override
    public String getTrack3() {
        return mTrack3;
    }

    /**
     * Overwrites each field without a null check, so null or 0 values in the update replace
     * existing data, unlike the null-guarded merges in the other details classes. The card number
     * and the three tracks are not touched.
     */
    public void mergeWithCardDetails(CardDetails newCardDetails) {
        this.mCardHolderName = newCardDetails.getCardHolderName();
        this.mExpiryMonth = newCardDetails.getExpiryMonth();
        this.mExpiryYear = newCardDetails.getExpiryYear();
        this.mFingerprint = newCardDetails.getFingerprint();
        this.mMaskedCardNumber = newCardDetails.getMaskedCardNumber();
        this.mScheme = newCardDetails.getScheme();
    }

    public void setCardHolderName(String cardHolderName) {
        this.mCardHolderName = cardHolderName;
    }

    public void setCardNumber(String cardNumber) {
        this.mCardNumber = cardNumber;
    }

    public void setExpiryMonth(int expiryMonth) {
        this.mExpiryMonth = expiryMonth;
    }

    public void setExpiryYear(int expiryYear) {
        this.mExpiryYear = expiryYear;
    }

    public void setFingerprint(String fingerprint) {
        this.mFingerprint = fingerprint;
    }

    public void setMaskedCardNumber(String maskedCardNumber) {
        this.mMaskedCardNumber = maskedCardNumber;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        this.mScheme = scheme;
    }

    public void setTrack1(String track1) {
        this.mTrack1 = track1;
    }

    public void setTrack2(String track2) {
        this.mTrack2 = track2;
    }

    public void setTrack3(String track3) {
        this.mTrack3 = track3;
    }

    @Override
    public String toString() {
        return "DefaultCardDetails{" +
                "mCardHolderName='" + mCardHolderName + '\'' +
                ", mExpiryMonth=" + mExpiryMonth +
                ", mExpiryYear=" + mExpiryYear +
                ", mFingerprint='" + mFingerprint + '\'' +
                ", mMaskedCardNumber='" + mMaskedCardNumber + '\'' +
                ", mScheme=" + mScheme +
                ", mTrack1=" + mTrack1 +
                ", mTrack2=" + mTrack2 +
                ", mTrack3=" + mTrack3 +
                ", mCardNumber=" + mCardNumber +
                '}';
    }
}
