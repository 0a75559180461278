/*
 * Callback interface for application selection on an accessory; both outcomes return the offered
 * ApplicationInformation list, success also names the selected entry, and failure gives an
 * MposError.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;

import java.util.List;

public interface InteractionApplicationSelectionListener {

    void success(Accessory accessory, List<ApplicationInformation> interactionPayload, ApplicationInformation selectedApplication);
    void failure(Accessory accessory, List<ApplicationInformation> interactionPayload, MposError error);

}
