package io.mpos.shared.helper;

import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagCardholderVerificationMethodResults;

import java.util.List;

/**
 * Maps the EMV Cardholder Verification Method Results tag to a verification kind.
 */
public final class EmvHelper {

    /**
     * Returns UNKNOWN when the list has no CVM Results tag.
     */
    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromArqc(final List<TlvObject> list) {
        final PrimitiveTlv firstPrimitiveItemInArray = TLVHelper.findFirstPrimitiveItemInArray(TagCardholderVerificationMethodResults.TAG_BYTES, list);
        if (firstPrimitiveItemInArray != null) {
            return getCustomerVerificationDetailedFromTag(TagCardholderVerificationMethodResults.wrap(firstPrimitiveItemInArray));
        }
        return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
    }

    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromTag(final TagCardholderVerificationMethodResults cvmResults) {
        // bit 7 of the CVM code is masked out before evaluating the method
        switch ((byte)(cvmResults.getValue()[0] & 0xFFFFFFBF)) {
            case 0: {
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            }
            case 1: {
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
            }
            case 2: {
                return PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
            }
            case 3: {
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE;
            }
            case 4: {
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED;
            }
            case 5: {
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
            }
            // 30 is 0x1E and 31 is 0x1F.
            case 30: {
                return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
            }
            case 31: {
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            }
            default: {
                return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
            }
        }
    }


}
