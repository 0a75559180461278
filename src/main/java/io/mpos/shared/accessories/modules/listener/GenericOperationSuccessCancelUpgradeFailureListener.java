/*
 * Extends the success, cancel and failure callbacks with onOperationUpgrade, which passes the
 * Operation together with a NextWorkflowStep.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.resolvecard.NextWorkflowStep;

public interface GenericOperationSuccessCancelUpgradeFailureListener<Operation, OperationResult> extends GenericOperationSuccessCancelFailureListener<Operation, OperationResult> {
    void onOperationUpgrade(Operation operation, NextWorkflowStep nextWorkFlowStep);
}
