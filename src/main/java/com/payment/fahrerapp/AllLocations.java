package com.payment.fahrerapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class stores all the locations the driven tour has driven
 */
public class AllLocations {
    /**
     * Lazily created by getInstance and then kept for the life of the process, so every caller
     * shares one location list.
     */
    public static AllLocations mInstance= null;
    public List<Location> allLocations;

    protected AllLocations(){
        // Wrapped so single add and get calls are synchronized; iterating still needs a lock on
        // the list itself.
        allLocations = Collections.synchronizedList(new ArrayList<Location>());
    }

    public static synchronized AllLocations getInstance(){
        if(null == mInstance){
            mInstance = new AllLocations();
        }
        return mInstance;
    }
}
