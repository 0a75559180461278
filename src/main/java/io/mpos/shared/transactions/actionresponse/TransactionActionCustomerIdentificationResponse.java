/*
 * Answer to a customer identification prompt, recording only whether the identity was verified.
 * Unlike the credit/debit answer, the flag can be changed after construction.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class TransactionActionCustomerIdentificationResponse extends TransactionActionResponse {
	
	private boolean mVerified;
	
	public TransactionActionCustomerIdentificationResponse(boolean verified) {
		mVerified = verified;
	}
	
	public boolean isVerified() {
		return mVerified;
	}

	public void setVerified(boolean value) {
		mVerified = value;
	}
}
