/*
 * Derives a currency from the issuer country code carried in a card's ARQC TLV data, falling back
 * to Currency.UNKNOWN when the tag is absent.
 */
package io.mpos.processing.support;

import io.mpos.paymentdetails.PaymentDetails;
import io.mpos.shared.paymentdetails.DefaultPaymentDetails;
import io.mpos.shared.paymentdetails.PaymentDetailsIccWrapper;
import io.mpos.shared.transactions.CountryWrapper;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagIssuerCountryCode;
import io.mpos.transactions.Currency;

public class IssuerCurrencyResolver {
    public Currency resolveCurrency(PaymentDetails paymentDetails) {
        // The cast requires a DefaultPaymentDetails; any other PaymentDetails type throws
        // ClassCastException.
        TlvObject[] arqcData = new PaymentDetailsIccWrapper((DefaultPaymentDetails) paymentDetails).getDataArqc();

        PrimitiveTlv tlvIssuerCountryCode =
                TLVHelper.findFirstPrimitiveItemInArray(
                        TagIssuerCountryCode.TAG_BYTES,
                        arqcData);

        if (tlvIssuerCountryCode != null) {
            // The tag value is read as a decimal string, so "0840" parses to 840; a non-numeric
            // value makes Integer.parseInt throw NumberFormatException.
            return CountryWrapper.currencyForCountryIsoNumber(
                    Integer.parseInt(TagIssuerCountryCode.wrap(tlvIssuerCountryCode).getValueAsString())
            );
        } else {
            return Currency.UNKNOWN;
        }
    }
}
