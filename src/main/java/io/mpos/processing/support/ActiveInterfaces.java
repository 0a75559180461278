/*
 * Narrows the card interfaces a reader reports to those the processing options permit. Each
 * reported interface is checked against the payment details sources it can produce, and only
 * interfaces with at least one allowed source are copied into a fresh set. The private checks each
 * query ProcessingOptionsContainer.isSourceAllowed and share no state.
 */
package io.mpos.processing.support;

import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.processing.ProcessingOptionsContainer;
import io.mpos.shared.accessories.modules.AbstractCardProcessingModule;

import java.util.EnumSet;

public class ActiveInterfaces {
    public static EnumSet<AbstractCardProcessingModule.ActiveInterface> filterActiveInterfaces(
            ProcessingOptionsContainer options,
            EnumSet<AbstractCardProcessingModule.ActiveInterface> reportedInterfaces) {

        // A new set is built, so the caller's reportedInterfaces is left unchanged, and an empty
        // input yields an empty result. For example, reported {MAGSTRIPE, NFC} with only ICC and
        // NFC_ICC allowed gives {NFC}.
        EnumSet<AbstractCardProcessingModule.ActiveInterface> interfaces = EnumSet.noneOf(AbstractCardProcessingModule.ActiveInterface.class);
        for(AbstractCardProcessingModule.ActiveInterface activeInterface : reportedInterfaces) {
            // Constants without a case here are never added to the result.
            switch(activeInterface) {
                case MAGSTRIPE:
                    if (isMagstripeAvailable(options)) {
                        interfaces.add(AbstractCardProcessingModule.ActiveInterface.MAGSTRIPE);
                    }
                    break;
                case ICC:
                    if (isIccAvailable(options)) {
                        interfaces.add(AbstractCardProcessingModule.ActiveInterface.ICC);
                    }
                    break;
                case NFC:
                    if (isNfcAvailable(options)) {
                        interfaces.add(AbstractCardProcessingModule.ActiveInterface.NFC);
                    }
                    break;
            }
        }

        return interfaces;
    }

    private static boolean isNfcAvailable(ProcessingOptionsContainer options) {
        return options.isSourceAllowed(PaymentDetailsSource.NFC_MAGSTRIPE) || options.isSourceAllowed(PaymentDetailsSource.NFC_ICC);
    }

    private static boolean isIccAvailable(ProcessingOptionsContainer options) {
        return options.isSourceAllowed(PaymentDetailsSource.ICC);
    }

    private static boolean isMagstripeAvailable(ProcessingOptionsContainer options) {
        return options.isSourceAllowed(PaymentDetailsSource.MAGNETIC_STRIPE) || options.isSourceAllowed(PaymentDetailsSource.MAGNETIC_STRIPE_FALLBACK);
    }
}
