/*
 * Gives typed access to card data and AVS details for manually entered (MOTO) payments, kept under
 * two public keys in the data map of a `DefaultPaymentDetails`. The masked account number is taken
 * from the stored card data.
 */
package io.mpos.shared.paymentdetails;

import io.mpos.accessories.components.interaction.DefaultCardData;
import io.mpos.shared.transactions.DefaultAvsDetails;

public class PaymentDetailsMotoWrapper {

    public static final String KEY_CARD_DATA = "card_data_payment_details_wrapper";
    public static final String KEY_AVS_DATA = "avs_data_details_wrapper_scheme";

    private final DefaultPaymentDetails wrappedDetails;

    /**
     * The argument is not checked; every accessor dereferences it, so a null here fails on first
     * use.
     */
    public PaymentDetailsMotoWrapper(DefaultPaymentDetails wrappedDetails) {
        this.wrappedDetails = wrappedDetails;
    }

    public DefaultAvsDetails getAvsDetails() {
        return (DefaultAvsDetails) wrappedDetails.getData().get(KEY_AVS_DATA);
    }

    public DefaultCardData getCardData() {
        return (DefaultCardData) wrappedDetails.getData().get(KEY_CARD_DATA);
    }

    /**
     * Returns null when no card data has been stored; otherwise it returns the masked PAN that the
     * card data holds.
     */
    public String getMaskedAccountNumber() {
        DefaultCardData cardData = getCardData();
        if (cardData != null) {
            return cardData.getMaskedPan();
        } else {
            return null;
        }
    }

    public void setAvsDetails(DefaultAvsDetails avsDetails) {
        wrappedDetails.getData().put(KEY_AVS_DATA, avsDetails);
    }

    public void setCardData(DefaultCardData defaultCardData) {
        wrappedDetails.getData().put(KEY_CARD_DATA, defaultCardData);
    }
}
