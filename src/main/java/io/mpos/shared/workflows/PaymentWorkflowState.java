package io.mpos.shared.workflows;

public enum PaymentWorkflowState {

	PREPAYMENT,
	IN_PAYMENT,
	POST_PAYMENT,
	ABORT
	
}
