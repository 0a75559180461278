/*
 * Shares one MposUi across the app through a lazily created instance, holding null until a caller
 * assigns it.
 */
package com.payment.fahrerapp;

import io.mpos.ui.shared.MposUi;

/**
 * This Class stores the current MposUi
 */
public class CurrentMposUi {
    public static CurrentMposUi mInstance= null;
    public MposUi currentMposUi;

    protected CurrentMposUi(){
        currentMposUi = null;
    }

    public static synchronized CurrentMposUi getInstance(){
        if(null == mInstance){
            mInstance = new CurrentMposUi();
        }
        return mInstance;
    }
}
