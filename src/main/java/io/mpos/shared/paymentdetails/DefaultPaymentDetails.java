/*
 * Stores what is known about one card payment: scheme, source, customer verification, fallback
 * flag and reason, plus a string-keyed data map. Wrapper objects for ICC, magstripe, wallet,
 * manual entry and signature are built over this instance to read or merge its source-specific
 * details, and the source field decides which wrapper is used. mergeWithPaymentDetails and
 * applyOtherPaymentDetails fold another instance into this one. getMaskedAccountNumber reads the
 * account number through the wrapper that matches the current source.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.paymentdetails.PaymentDetailsCustomerVerification;
import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link PaymentDetails}, holding the scheme, source, customer verification
 * and additional data of a payment.
 */
public class DefaultPaymentDetails implements PaymentDetails {

    private PaymentDetailsScheme mScheme;
    private PaymentDetailsSource mSource;
    private PaymentDetailsCustomerVerificationDetailed mCustomerVerificationDetailed;
    private PaymentDetailsFallbackReason mFallbackReason;
    private boolean mFallback;
    /**
     * The synchronized wrapper keeps single puts and gets from several threads from corrupting the
     * map; getData hands out this same map, not a copy.
     */
    private Map<String, Object> mData = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * Every enum field starts at UNKNOWN, so mergeWithPaymentDetails can later fill source and
     * scheme from another instance; mFallback starts false.
     */
    public DefaultPaymentDetails() {
        mScheme = PaymentDetailsScheme.UNKNOWN;
        mSource = PaymentDetailsSource.UNKNOWN;
        mCustomerVerificationDetailed = PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
        mFallbackReason = PaymentDetailsFallbackReason.UNKNOWN;
    }

    /**
     * Creates an instance of {@link DefaultPaymentDetails} based on the parameters.
     *
     * @param scheme                        the scheme of the payment details
     * @param source                        the source of the payment details
     * @param customerVerificationDetailed  the type of card verification used during the payment.
     */
    DefaultPaymentDetails(PaymentDetailsScheme scheme, PaymentDetailsSource source,
                          PaymentDetailsCustomerVerificationDetailed customerVerificationDetailed) {
        // mFallbackReason is not set here and stays null, unlike the public constructor, which
        // sets it to UNKNOWN.
        mScheme = scheme;
        mSource = source;
        mCustomerVerificationDetailed = customerVerificationDetailed;
    }

    /**
     * Overwrites source, scheme and verification with the other instance's values even when those
     * are null or UNKNOWN, then copies every data entry across. Keys present only here are kept,
     * and shared keys take the other's value. The fallback flag and reason are left as they were.
     */
    public void applyOtherPaymentDetails(DefaultPaymentDetails paymentDetails) {
        mSource = paymentDetails.getSource();
        mScheme = paymentDetails.getScheme();
        mCustomerVerificationDetailed = paymentDetails.getCustomerVerificationDetailed();
        Map<String, Object> data = paymentDetails.getData();
        if (data == null) {
            return;
        }
        for (String key : data.keySet()) {
            mData.put(key, data.get(key));
        }
    }

    @Override
    public PaymentDetailsCustomerVerification getCustomerVerification() {
        // Delegates to the detailed value; a null detail yields null rather than an exception.
        if (mCustomerVerificationDetailed != null) {
            return mCustomerVerificationDetailed.getCustomerVerification();
        } else {
            return null;
        }
    }

    public PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailed() {
        return mCustomerVerificationDetailed;
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public PaymentDetailsFallbackReason getFallbackReason() {
        return mFallbackReason;
    }

    @Override
    public String getMaskedAccountNumber() {
        // Switching on a null enum throws NullPointerException, hence this guard.
        if (mSource == null) {
            return null;
        }

        // The two chip and contactless-chip sources and NFC_MAGSTRIPE read the number from ICC
        // information, and both stripe sources read it from magstripe information. Barcode and QR
        // read it from the wallet wrapper, and manual entry from the MOTO wrapper. Any other
        // source, such as UNKNOWN, falls through to null.
        switch (mSource) {
            case ICC:
            case NFC_ICC:
            case NFC_MAGSTRIPE:
                PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this);
                if (iccWrapper.getIccInformation() == null) {
                    return null;
                } else {
                    return iccWrapper.getIccInformation().getMaskedAccountNumber();
                }

            case MAGNETIC_STRIPE:
            case MAGNETIC_STRIPE_FALLBACK:
                PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(this);
                if (magstripeWrapper.getMagstripeInformation() == null) {
                    return null;
                } else {
                    return magstripeWrapper.getMagstripeInformation().getMaskedAccountNumber();
                }

            case BARCODE:
            case QR_CODE:
                PaymentDetailsWalletWrapper walletWrapper = new PaymentDetailsWalletWrapper(this);
                return walletWrapper.getAccountNumber();

            case MANUAL:
                PaymentDetailsMotoWrapper motoWrapper = new PaymentDetailsMotoWrapper(this);
                return motoWrapper.getMaskedAccountNumber();
        }

        return null;
    }

    @Override
    public PaymentDetailsScheme getScheme() {
        return mScheme;
    }

    @Override
    public PaymentDetailsSource getSource() {
        return mSource;
    }

    public boolean isFallback() {
        return mFallback;
    }

    /**
     * Casts the argument, so a PaymentDetails of another class throws ClassCastException. Source
     * and scheme are taken from the other only while they are still UNKNOWN here, so values
     * already known win; verification is replaced whenever the other has one. For example, a
     * source of UNKNOWN merged with ICC becomes ICC, and a later merge with MAGNETIC_STRIPE leaves
     * it ICC.
     */
    public void mergeWithPaymentDetails(PaymentDetails other) {
        DefaultPaymentDetails paymentDetails = (DefaultPaymentDetails) other;

        if (paymentDetails.getSource() != null && mSource == PaymentDetailsSource.UNKNOWN) {
            mSource = paymentDetails.getSource();
        }

        if (paymentDetails.getScheme() != null && mScheme == PaymentDetailsScheme.UNKNOWN) {
            mScheme = paymentDetails.getScheme();
        }

        if (paymentDetails.getCustomerVerificationDetailed() != null) {
            mCustomerVerificationDetailed = paymentDetails.getCustomerVerificationDetailed();
        }

        // Runs after the verification merge, so a signature requirement carried only by the other
        // instance still triggers merging of its signature details.
        if (mCustomerVerificationDetailed != null && mCustomerVerificationDetailed.requiresSignature()) {
            PaymentDetailsSignatureWrapper signatureWrapper = new PaymentDetailsSignatureWrapper(this);
            PaymentDetailsSignatureWrapper signatureWrapperOther = new PaymentDetailsSignatureWrapper(paymentDetails);
            signatureWrapper.mergeWithPaymentDetailsSignatureWrapper(signatureWrapperOther);
        }

        // Uses the source as merged above. At most one of the ICC, magstripe or wallet merges
        // runs, and manual or UNKNOWN sources merge no source-specific details.
        if (sourceHasIccData()) {
            PaymentDetailsIccWrapper iccWrapper = new PaymentDetailsIccWrapper(this);
            PaymentDetailsIccWrapper iccWrapperOther = new PaymentDetailsIccWrapper(paymentDetails);
            iccWrapper.mergeWithPaymentDetailsICCWrapper(iccWrapperOther);
        } else if (sourceHasMagstripeData()) {
            PaymentDetailsMagstripeWrapper magstripeWrapper = new PaymentDetailsMagstripeWrapper(this);
            PaymentDetailsMagstripeWrapper magstripeWrapperOther = new PaymentDetailsMagstripeWrapper(paymentDetails);
            magstripeWrapper.mergeWithPaymentDetailsMagstripeWrapper(magstripeWrapperOther);
        } else if (sourceIsWallet()) {
            PaymentDetailsWalletWrapper walletWrapper = new PaymentDetailsWalletWrapper(this);
            PaymentDetailsWalletWrapper walletWrapperOther = new PaymentDetailsWalletWrapper(paymentDetails);
            walletWrapper.mergeWithPaymentDetailsWalletWrapper(walletWrapperOther);
        }
    }

    public void setCustomerVerificationDetailed(PaymentDetailsCustomerVerificationDetailed value) {
        mCustomerVerificationDetailed = value;
    }

    public void setFallback(boolean fallback) {
        mFallback = fallback;
    }

    public void setFallbackReason(PaymentDetailsFallbackReason fallbackReason) {
        mFallbackReason = fallbackReason;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        mScheme = scheme;
    }

    public void setSource(PaymentDetailsSource value) {
        mSource = value;
    }

    /**
     * NFC_MAGSTRIPE counts as ICC data here and in getMaskedAccountNumber, not as magstripe data.
     */
    public boolean sourceHasIccData() {
        return mSource == PaymentDetailsSource.ICC ||
                mSource == PaymentDetailsSource.NFC_ICC ||
                mSource == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    public boolean sourceHasMagstripeData() {
        return mSource == PaymentDetailsSource.MAGNETIC_STRIPE ||
                mSource == PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK;
    }

    /**
     * Both NFC sources also satisfy sourceHasIccData.
     */
    public boolean sourceIsNfc() {
        return mSource == PaymentDetailsSource.NFC_ICC ||
                mSource == PaymentDetailsSource.NFC_MAGSTRIPE;
    }

    public boolean sourceIsWallet() {
        return mSource == PaymentDetailsSource.BARCODE || mSource == PaymentDetailsSource.QR_CODE;
    }

    @Override
    public String toString() {
        // The scheme is printed under the label type.
        return "DefaultPaymentDetails{" +
                "type=" + mScheme +
                ", mSource=" + mSource +
                ", mCustomerVerificationDetailed=" + mCustomerVerificationDetailed +
                ", mData=" + mData +
                '}';
    }
}
