/*
 * Asks a payment accessory's system module for its information and passes the outcome to a generic
 * success/failure listener, with this workflow named as the reporting operation.
 */
package io.mpos.accessory.update;

import io.mpos.workflow.AccessoryOperation;
import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;
import io.mpos.accessories.payment.PaymentAccessory;
import io.mpos.errors.MposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.accessories.modules.listener.SystemGetInformationListener;

public class AccessoryStateUpdateWorkflow extends AccessoryOperation {

    /**
     * The accessory whose system module is queried on each fetchInformation call.
     */
    private final PaymentAccessory paymentAccessory;

    public AccessoryStateUpdateWorkflow(PaymentAccessory paymentAccessory) {
        this.paymentAccessory = paymentAccessory;
    }

    /**
     * On success only the selected accessory is forwarded, and the returned details and current
     * type are dropped. On failure the MposError is passed on unchanged.
     */
    public void fetchInformation(final GenericOperationSuccessFailureListener<AccessoryOperation, Accessory> listener) {
        this.paymentAccessory.getSystemModule().getInformation(new SystemGetInformationListener() {
            @Override
            public void success(Accessory selectedAccessory, AccessoryDetails accessoryDetails, AccessoryType currentType) {
                listener.onOperationSuccess(AccessoryStateUpdateWorkflow.this, selectedAccessory);
            }

            @Override
            public void failure(Accessory selectedAccessory, MposError mposError) {
                listener.onOperationFailure(AccessoryStateUpdateWorkflow.this, mposError);
            }
        });
    }

}
