/*
 * Chooses a service-code interpreter from the card scheme so that callers can read a raw magstripe
 * service code through the `MagstripeServiceCode` interface. American Express gets its own
 * implementation, and every other listed scheme, including `UNKNOWN`, shares the default one.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.internal.magstripe.AmexMagstripeServiceCode;
import io.mpos.internal.magstripe.DefaultMagstripeServiceCode;
import io.mpos.paymentdetails.PaymentDetailsScheme;

public class MagstripeServiceCodeFactory {

    public static MagstripeServiceCode build(PaymentDetailsScheme scheme, String rawServiceCode) {
        // A null raw code yields null rather than an object, so callers must handle a null result.
        if (rawServiceCode == null) {
            return null;
        }

        switch (scheme) {
            case MAESTRO:
            case DISCOVER:
            case DISCOVER_COMMON_DEBIT:
            case MASTERCARD:
            case MASTERCARD_COMMON_DEBIT:
            case UNION_PAY:
            case UNION_PAY_COMMON_DEBIT:
            case VISA:
            case VISA_COMMON_DEBIT:
            case VISA_ELECTRON:
            case VISA_INTERLINK:
            case DINERS:
            case JCB:
            case GH_LINK:
            case UNKNOWN:
                return new DefaultMagstripeServiceCode(rawServiceCode);
            case AMERICAN_EXPRESS:
                return new AmexMagstripeServiceCode(rawServiceCode);
            // Any scheme constant that is not listed above falls through to null, so a newly added
            // scheme gets no interpreter until it is placed in one of these groups.
            default:
                return null;
        }
    }

}
