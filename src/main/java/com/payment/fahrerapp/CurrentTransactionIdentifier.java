/*
 * Holds one shared transaction identifier string, which starts empty; getInstance creates the
 * holder on first call.
 */
package com.payment.fahrerapp;

public class CurrentTransactionIdentifier {

    public static CurrentTransactionIdentifier mInstance;
    public  String currentTransactionIdentifier = "";

    protected CurrentTransactionIdentifier(){}

    /**
     * Synchronized so that two threads calling at once cannot both see null and create separate
     * instances.
     */
    public static synchronized CurrentTransactionIdentifier getInstance() {
        if(null == mInstance){
            mInstance = new CurrentTransactionIdentifier();
        }
        return mInstance;
    }
}
