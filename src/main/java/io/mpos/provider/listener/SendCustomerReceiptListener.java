package io.mpos.provider.listener;

import io.mpos.errors.MposError;

/**
 * Listener for customer receipt sending results.
 */
public interface SendCustomerReceiptListener extends MposListener {

    /**
     * Both results carry the email address the receipt was meant for.
     */
    void onCustomerReceiptSendFailure(String email, MposError mposError);

    void onCustomerReceiptSendSuccess(String email);

}
