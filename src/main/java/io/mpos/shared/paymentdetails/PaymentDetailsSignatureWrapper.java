package io.mpos.shared.paymentdetails;

/**
 * Stores the cardholder signature and how it was given in the wrapped payment details' data map.
 */
public class PaymentDetailsSignatureWrapper {

    /**
     * How the signature was collected: on the paper receipt or digitally as an image.
     */
    public enum SignatureType {
        UNKNOWN,
        ON_RECEIPT,
        DIGITAL
    }

    /**
     * Fixed keys in the details' data map, so every wrapper of the same details sees the same
     * values.
     */
    private static final String KEY_SIGNATURE = "signature_payment_details_wrapper_signature";
    private static final String KEY_SIGNATURE_TYPE = "signature_payment_details_wrapper_type";

    private final DefaultPaymentDetails wrappedDetails;

    public PaymentDetailsSignatureWrapper(DefaultPaymentDetails wrappedDetails) {
        if (wrappedDetails == null) {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
        this.wrappedDetails = wrappedDetails;
    }

    public byte[] getSignature() {
        // Anything but a byte array under this key makes the cast throw ClassCastException.
        return (byte[]) wrappedDetails.getData().get(KEY_SIGNATURE);
    }

    public void setSignature(byte[] signature) {
        wrappedDetails.getData().put(KEY_SIGNATURE, signature);
    }

    /**
     * @return the stored type, UNKNOWN while none is stored
     */
    public SignatureType getType() {
        SignatureType type = (SignatureType) wrappedDetails.getData().get(KEY_SIGNATURE_TYPE);
        // A missing entry reads as UNKNOWN, which merge treats as not set.
        return type != null ? type : SignatureType.UNKNOWN;
    }

    public void setType(SignatureType type) {
        wrappedDetails.getData().put(KEY_SIGNATURE_TYPE, type);
    }

    /**
     * Takes over the other wrapper's signature and known type; missing values leave this one
     * unchanged.
     */
    public void mergeWithPaymentDetailsSignatureWrapper(PaymentDetailsSignatureWrapper other) {
        if (other == null) {
            return;
        }
        // UNKNOWN and a null signature count as not set and never overwrite known values.
        if (other.getType() != SignatureType.UNKNOWN) {
            setType(other.getType());
        }
        if (other.getSignature() != null) {
            setSignature(other.getSignature());
        }
    }
}
