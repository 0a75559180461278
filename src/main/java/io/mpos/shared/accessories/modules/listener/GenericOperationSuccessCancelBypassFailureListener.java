/*
 * Extends the success, cancel and failure callbacks with onOperationBypass for the same Operation
 * type.
 */
package io.mpos.shared.accessories.modules.listener;

public interface GenericOperationSuccessCancelBypassFailureListener<Operation, OperationResult> extends GenericOperationSuccessCancelFailureListener<Operation, OperationResult> {

    void onOperationBypass(Operation operation);
    
}
