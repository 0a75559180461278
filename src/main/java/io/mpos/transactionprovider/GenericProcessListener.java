/*
 * Listener that gets a process, its model and its details on status changes and on completion.
 */
package io.mpos.transactionprovider;

public interface GenericProcessListener<P, M, D> {
    void onStatusChanged(P process, M model, D details);
    void onCompleted(P process, M model, D details);
}
