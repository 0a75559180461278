/*
 * Generic two-argument listener for status changes and completion of a process.
 */
package io.mpos.transactionprovider;

public interface BasicProcessListener<U, V> {
	void onStatusChanged(U process, V processDetails);
	
	void onCompleted(U process, V details);
}
