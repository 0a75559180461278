/*
 * Gives typed access to chip-card (ICC) data that is kept in the untyped data map of a
 * `DefaultPaymentDetails`. Each getter and setter reads or writes one fixed key in that map, so
 * several wrappers over the same details object share state, and values stored through one wrapper
 * are visible to the others. The expiry and sequence-number getters derive strings from the stored
 * `IccInformation` and from the TLV objects stored under the ARQC key. The merge method copies the
 * non-null values of another wrapper over this one and merges `IccInformation` field by field.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagApplicationPrimaryAccountNumberSequenceNumber;
import io.mpos.specs.emv.TagTransactionSequenceCounter;

public class PaymentDetailsIccWrapper {

    /**
     * These keys name entries in the shared data map; the prefix keeps them apart from entries
     * that other wrappers store in the same map.
     */
    private static final String KEY_AAC = "icc_payment_details_wrapper_aac";
    private static final String KEY_ARPC = "icc_payment_details_wrapper_arpc";
    private static final String KEY_ARQC = "icc_payment_details_wrapper_arqc";
    private static final String KEY_AID = "icc_payment_details_wrapper_aid";
    private static final String KEY_AID_NAME = "icc_payment_details_wrapper_aidname";
    private static final String KEY_TC = "icc_payment_details_wrapper_tc";
    private static final String KEY_ICC_INFORMATION = "icc_payment_details_wrapper_icc_information";

    DefaultPaymentDetails wrappedDetails;

    /**
     * Casts to `DefaultPaymentDetails`, so any other `PaymentDetails` implementation throws
     * `ClassCastException`; a null passes the cast and is rejected by the delegated constructor.
     */
    public PaymentDetailsIccWrapper(PaymentDetails wrappedDetails) {
        this((DefaultPaymentDetails) wrappedDetails);
    }

    public PaymentDetailsIccWrapper(DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails == null) {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
        this.wrappedDetails = wrappedDetails;
    }

    /**
     * Reads the expiration date as year digits followed by month digits, so characters 2 and 3
     * give the month; strings shorter than four characters, a missing date, or missing ICC
     * information give null.
     */
    public String getApplicationExpiryDateMonth() {
        if (this.getIccInformation() == null || this.getIccInformation().getExpirationDate() == null || this.getIccInformation().getExpirationDate().length() < 4) {
            return null;
        }
        return this.getIccInformation().getExpirationDate().substring(2, 4);
    }

    /**
     * Takes the first two characters as a two-digit year and prefixes "20", so a date starting
     * "YYMM" gives "20YY"; it uses the same null and length guard as the month getter.
     */
    public String getApplicationExpiryDateYear() {
        if (this.getIccInformation() == null || this.getIccInformation().getExpirationDate() == null || this.getIccInformation().getExpirationDate().length() < 4) {
            return null;
        }
        return "20" + this.getIccInformation().getExpirationDate().substring(0, 2);
    }

    public byte[] getApplicationIdentifier() {
        return (byte[]) wrappedDetails.getData().get(KEY_AID);
    }

    public String getApplicationName() {
        return (String) wrappedDetails.getData().get(KEY_AID_NAME);
    }

    /**
     * Searches the ARQC TLV list for the first primitive PAN sequence number tag and returns its
     * value as a string, or null when that tag is not found.
     */
    public String getCardSequenceNumber() {
        TlvObject[] tlvObjects = this.getDataArqc();
        PrimitiveTlv tlv = TLVHelper.findFirstPrimitiveItemInArray(TagApplicationPrimaryAccountNumberSequenceNumber.TAG_BYTES, tlvObjects);
        if (tlv == null) {
            return null;
        }
        TagApplicationPrimaryAccountNumberSequenceNumber tagApplicationPrimaryAccountNumberSequenceNumber = TagApplicationPrimaryAccountNumberSequenceNumber.wrap(tlv);
        return "" + tagApplicationPrimaryAccountNumberSequenceNumber.getValueAsString();

    }

    public TlvObject[] getDataAac() {
        return (TlvObject[]) wrappedDetails.getData().get(KEY_AAC);
    }

    public TlvObject[] getDataArpc() {
        return ((TlvObject[]) wrappedDetails.getData().get(KEY_ARPC));
    }

    public TlvObject[] getDataArqc() {
        return ((TlvObject[]) wrappedDetails.getData().get(KEY_ARQC));
    }

    public TlvObject[] getDataTc() {
        return (TlvObject[]) wrappedDetails.getData().get(KEY_TC);
    }

    public IccInformation getIccInformation() {
        return (IccInformation) wrappedDetails.getData().get(KEY_ICC_INFORMATION);
    }

    /**
     * Uses the same lookup as the card sequence number, but for the transaction sequence counter
     * tag inside the ARQC TLV list.
     */
    public String getTransactionSequenceNumber() {
        TlvObject[] tlvObjects = this.getDataArqc();
        PrimitiveTlv tlv = TLVHelper.findFirstPrimitiveItemInArray(TagTransactionSequenceCounter.TAG_BYTES, tlvObjects);
        if (tlv == null) {
            return null;
        }
        TagTransactionSequenceCounter tagTransactionSequenceCounter = TagTransactionSequenceCounter.wrap(tlv);
        return tagTransactionSequenceCounter.getValueAsString();
    }

    /**
     * Each non-null value from the other wrapper replaces the value held here, and null values
     * leave this wrapper unchanged. When both sides have `IccInformation`, the existing object is
     * merged in place; otherwise the other wrapper's instance is stored by reference and then
     * shared between both details objects.
     */
    public void mergeWithPaymentDetailsICCWrapper(PaymentDetailsIccWrapper otherParentDetails) {
        if (otherParentDetails == null) {
            return;
        }

        if (otherParentDetails.getApplicationIdentifier() != null) {
            setApplicationIdentifier(otherParentDetails.getApplicationIdentifier());
        }

        if (otherParentDetails.getDataAac() != null) {
            setDataAac(otherParentDetails.getDataAac());
        }

        if (otherParentDetails.getDataArpc() != null) {
            setDataArpc(otherParentDetails.getDataArpc());
        }

        if (otherParentDetails.getDataArqc() != null) {
            setDataArqc(otherParentDetails.getDataArqc());
        }

        if (otherParentDetails.getDataTc() != null) {
            setDataTc(otherParentDetails.getDataTc());
        }

        if (otherParentDetails.getIccInformation() != null) {
            if (getIccInformation() == null) {
                setIccInformation(otherParentDetails.getIccInformation());
            } else {
                getIccInformation().mergeWithIccInformation(otherParentDetails.getIccInformation());
            }
        }
    }

    /**
     * Putting null stores null under the key, so the matching getter then returns null.
     */
    public void setApplicationIdentifier(byte[] applicationIdentifier) {
        wrappedDetails.getData().put(KEY_AID, applicationIdentifier);
    }


    public void setApplicationName(String applicationName) {
        wrappedDetails.getData().put(KEY_AID_NAME, applicationName);
    }

    public void setDataAac(TlvObject[] dataAac) {
        wrappedDetails.getData().put(KEY_AAC, dataAac);

    }

    public void setDataArpc(TlvObject[] dataArpc) {
        wrappedDetails.getData().put(KEY_ARPC, dataArpc);
    }

    public void setDataArqc(TlvObject[] dataArqc) {
        wrappedDetails.getData().put(KEY_ARQC, dataArqc);
    }

    public void setDataTc(Object[] dataTc) {
        wrappedDetails.getData().put(KEY_TC, dataTc);
    }

    public void setIccInformation(IccInformation iccInformation) {
        wrappedDetails.getData().put(KEY_ICC_INFORMATION, iccInformation);
    }

}
