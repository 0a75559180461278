/*
 * Presents the applications to choose from, together with accompanying text lines, when a
 * transaction needs an application selection. The constructor stores the caller's list and array,
 * and the getters return those same references, so later changes by the caller show through.
 */
package io.mpos.shared.transactions.actionsupport;

import io.mpos.paymentdetails.ApplicationInformation;
import io.mpos.transactions.actionsupport.ApplicationSelectionTransactionActionSupport;

import java.util.List;

public class DefaultApplicationSelectionTransactionActionSupport implements ApplicationSelectionTransactionActionSupport {

    List<ApplicationInformation> mApplicationInformation;
    String[] mText;

    public DefaultApplicationSelectionTransactionActionSupport(List<ApplicationInformation> applicationInformation, String[] text) {
        mApplicationInformation = applicationInformation;
        mText = text;
    }

    @Override
    public List<ApplicationInformation> getApplications() {
        return mApplicationInformation;
    }

    public String[] getText() {
        return mText;
    }
}
