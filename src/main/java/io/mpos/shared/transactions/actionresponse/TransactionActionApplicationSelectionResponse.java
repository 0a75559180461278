/*
 * Carries the chosen application as the answer to an application selection prompt. The response
 * factory creates it, and the setter can still change it afterwards. The field is package-visible,
 * so other classes in this package can read or replace it directly.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class TransactionActionApplicationSelectionResponse extends TransactionActionResponse {

    ApplicationInformation mApplicationInformation;

    public TransactionActionApplicationSelectionResponse(ApplicationInformation applicationInformation) {
        mApplicationInformation = applicationInformation;
    }

    public ApplicationInformation getApplicationInformation() {
        return mApplicationInformation;
    }

    public void setApplicationInformation(ApplicationInformation applicationInformation) {
        mApplicationInformation = applicationInformation;
    }
}
