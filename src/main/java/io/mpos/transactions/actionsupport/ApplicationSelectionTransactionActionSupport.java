/*
 * Action support exposing the list of ApplicationInformation entries for application selection.
 */
package io.mpos.transactions.actionsupport;

import io.mpos.paymentdetails.ApplicationInformation;

import java.util.List;

public interface ApplicationSelectionTransactionActionSupport extends TransactionActionSupport {

    List<ApplicationInformation> getApplications();
}
