/*
 * Enumerates workflow states as plain constants with no fields, methods or attached behavior.
 */
package io.mpos.magstripe.workflow;

public enum WorkflowState {
    UNKNOWN,
    INVALIDATED,
    PAYMENT_PARAMS_REQUIRED,
    INITIALIZED,
    REGISTERED,
    REGISTRATION_FAILED,
    ACCESSORY_INTERACTION,
    ACCESSORY_INTERACTION_FAILED,
    EXECUTED,
    EXECUTION_FAILED
}
