/*
 * Keeps one process-wide reference to the tour being driven, which callers set and read through
 * this shared instance. The tour is null until setCurrentDrivenTour is called.
 */
package com.payment.fahrerapp;

import android.support.v7.app.AppCompatActivity;

/**
 * This singleton class allows to store the current driven tour in the application
 */
public class CurrentDrivenTour extends AppCompatActivity {
    public static CurrentDrivenTour mInstance = null;
    private DrivenTour _currentDrivenTour;

    protected CurrentDrivenTour() {
        _currentDrivenTour = null;
    }

    public DrivenTour getCurrentDrivenTour(){
        return _currentDrivenTour;
    }

    public void setCurrentDrivenTour(DrivenTour tour){
        _currentDrivenTour = tour;
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the getter and setter are
     * not synchronized.
     */
    public static synchronized CurrentDrivenTour getInstance() {
        if (null == mInstance) {
            mInstance = new CurrentDrivenTour();
        }
        return mInstance;
    }
}
