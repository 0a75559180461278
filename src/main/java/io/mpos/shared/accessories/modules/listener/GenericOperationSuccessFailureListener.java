package io.mpos.shared.accessories.modules.listener;

import io.mpos.errors.MposError;

/**
 * Generic base callback interface, supporting state based callbacks for onOperationSuccess, onOperationFailure
 */
public interface GenericOperationSuccessFailureListener<Operation, OperationResult> extends GenericOperationSuccessListener<Operation, OperationResult> {

    /**
     * Failure passes the operation back together with the error.
     */
    void onOperationFailure(Operation operation, MposError payload);
    
}
