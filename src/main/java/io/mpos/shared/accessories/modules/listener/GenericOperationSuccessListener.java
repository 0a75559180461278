package io.mpos.shared.accessories.modules.listener;

/**
 * Generic base callback interface, supporting the onOperationSuccess callback
 */

public interface GenericOperationSuccessListener<Operation, OperationResult> {

    /**
     * onOperationSuccess signals that the requested operation finished successfully.
     */
    void onOperationSuccess(Operation operation, OperationResult operationResult);

}
