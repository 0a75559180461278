/*
 * Adds onOperationCancel to the success and failure callbacks; the bypass and upgrade listeners
 * build on it.
 */
package io.mpos.shared.accessories.modules.listener;

public interface GenericOperationSuccessCancelFailureListener<Operation, OperationResult> extends GenericOperationSuccessFailureListener<Operation, OperationResult> {

    void onOperationCancel(Operation operation);
    
}
