/*
 * Answer to a credit-or-debit prompt. It is fixed at construction to one of the two Type values,
 * with no setter to change it.
 */
package io.mpos.shared.transactions.actionresponse;

import io.mpos.transactions.actionresponse.TransactionActionResponse;

public class TransactionActionCreditDebitSelectionResponse extends TransactionActionResponse {

	private Type mType;
	
	public TransactionActionCreditDebitSelectionResponse(Type type) {
		mType = type;
	}
	
	public Type getType() {
		return mType;
	}

	public enum Type {
		CREDIT, DEBIT
	}
}
