package io.mpos.shared.paymentdetails;

/**
 * Stores the shopper's wallet account number in the wrapped payment details' data map.
 */
public class PaymentDetailsWalletWrapper {

    /**
     * Distinct from the signature wrapper's keys, so both wrappers can share one details object's
     * data map.
     */
    private static final String KEY_ACCOUNT_NUMBER = "wallet_payment_details_wrapper_account_number";

    private final DefaultPaymentDetails wrappedDetails;

    public PaymentDetailsWalletWrapper(DefaultPaymentDetails wrappedDetails) {
        // Fails early so the getters never dereference a null details object.
        if (wrappedDetails == null) {
            throw new IllegalArgumentException("wrappedDetails must not be null");
        }
        this.wrappedDetails = wrappedDetails;
    }

    public String getAccountNumber() {
        return (String) wrappedDetails.getData().get(KEY_ACCOUNT_NUMBER);
    }

    public void setAccountNumber(String accountNumber) {
        wrappedDetails.getData().put(KEY_ACCOUNT_NUMBER, accountNumber);
    }

    /**
     * A null argument or a missing account number leaves this wrapper's data unchanged.
     */
    public void mergeWithPaymentDetailsWalletWrapper(PaymentDetailsWalletWrapper other) {
        if (other != null && other.getAccountNumber() != null) {
            setAccountNumber(other.getAccountNumber());
        }
    }
}
