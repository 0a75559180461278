/*
 * Answer to a signature prompt, holding the signature bytes, whether they were verified, and
 * whether signing happens on the receipt instead.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class TransactionActionCustomerSignatureResponse extends TransactionActionResponse {
	
	private byte[] mSignature;
	private boolean mVerified;
	private boolean mOnReceipt;
	
	public TransactionActionCustomerSignatureResponse(byte[] signature, boolean verified, boolean onReceipt) {
		mVerified = verified;
		mOnReceipt = onReceipt;
		// Without on-receipt signing, a verified answer must come with bytes, while an unverified
		// one may omit them and leave mSignature null. With on-receipt signing, any bytes given
		// are dropped. Example: (null, false, false) is accepted and (null, true, false) throws.
		if (onReceipt == false) {
			if (signature == null && verified == true) {
				throw new IllegalArgumentException("you must provide a signature!");
			} else if (signature != null) {
				mSignature = signature;				
			}
		} else {
			mSignature = null;
		}
	}
	
	public byte[] getSignature() {
		return mSignature;
	}
	
	public boolean isOnReceipt() {
		return mOnReceipt;
	}
	
	public boolean isVerified() {
		return mVerified;
	}

	/**
	 * Only the flag changes; mSignature keeps whatever the constructor stored.
	 */
	public void setOnReceipt(boolean value) {
		mOnReceipt = value;
	}
	
	public void setVerified(boolean value) {
		mVerified = value;
	}
}
