/*
 * Turns the card's CVM Results into a PaymentDetailsCustomerVerificationDetailed value. The list
 * entry point finds the first primitive item carrying the CVM Results tag in a TLV list and hands
 * it to the tag-based mapper. The mapper reads only the first value byte, masks it, and maps each
 * known method code to one verification kind.
 */
package io.mpos.shared.helper;

import io.mpos.shared.paymentdetails.PaymentDetailsCustomerVerificationDetailed;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagCardholderVerificationMethodResults;

import java.util.List;

public final class EmvHelper {

    /**
     * Searches the TLV list by the tag's bytes; when no such item exists the result is UNKNOWN
     * instead of null.
     */
    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromArqc(final List<TlvObject> list) {
        final PrimitiveTlv firstPrimitiveItemInArray = TLVHelper.findFirstPrimitiveItemInArray(TagCardholderVerificationMethodResults.TAG_BYTES, list);
        if (firstPrimitiveItemInArray != null) {
            return getCustomerVerificationDetailedFromTag(TagCardholderVerificationMethodResults.wrap(firstPrimitiveItemInArray));
        }
        return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
    }

    /**
     * Needs a value of at least one byte. The masked int is cast back to byte so it compares with
     * the byte case constants.
     */
    public static PaymentDetailsCustomerVerificationDetailed getCustomerVerificationDetailedFromTag(final TagCardholderVerificationMethodResults cvmResults) {
        // bit 7 of the CVM code is masked out before evaluating the method
        switch ((byte)(cvmResults.getValue()[0] & TagCardholderVerificationMethodResults.MP_CVM_REMOVE_FAIL_OR_SUCCEEDING_RULE)) {
            // A failed CVM and no CVM both end up as NONE.
            case TagCardholderVerificationMethodResults.MP_CVM_FAIL: {
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            }
            case TagCardholderVerificationMethodResults.MP_CVM_PLAINTEXT_OFFLINE_PIN: {
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT;
            }
            case TagCardholderVerificationMethodResults.MP_CVM_ENCIPHERED_ONLINE_PIN: {
                return PaymentDetailsCustomerVerificationDetailed.PIN_ONLINE;
            }
            case TagCardholderVerificationMethodResults.MP_CVM_PLAINTEXT_OFFLINE_PIN_AND_SIGNATURE: {
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_PLAINTEXT_AND_SIGNATURE;
            }
            case TagCardholderVerificationMethodResults.MP_CVM_ENCIPHERED_OFFLINE_PIN: {
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED;
            }
            case TagCardholderVerificationMethodResults.MP_CVM_ENCIPHERED_OFFLINE_PIN_AND_SIGNATURE: {
                return PaymentDetailsCustomerVerificationDetailed.PIN_OFFLINE_ENCIPHERED_AND_SIGNATURE;
            }
            case TagCardholderVerificationMethodResults.MP_CVM_SIGNATURE: {
                return PaymentDetailsCustomerVerificationDetailed.SIGNATURE;
            }
            case TagCardholderVerificationMethodResults.MP_CVM_NO_CMV: {
                return PaymentDetailsCustomerVerificationDetailed.NONE;
            }
            // Any code not listed, including ones the mask leaves unmatched, maps to UNKNOWN.
            default: {
                return PaymentDetailsCustomerVerificationDetailed.UNKNOWN;
            }
        }
    }


}
