package com.payment.fahrerapp;

/**
 * This class stores the most recent Order at payment
 */
public class CurrentOrder {
    public static CurrentOrder mInstance= null;
    /**
     * Null until a payment sets an order, and the stored order is replaced by the next one.
     */
    public Order currentOrder;

    protected CurrentOrder(){
        currentOrder = null;
    }

    public static synchronized CurrentOrder getInstance(){
        if(null == mInstance){
            mInstance = new CurrentOrder();
        }
        return mInstance;
    }
}
