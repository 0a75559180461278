/*
 * Plain data holder for one driven tour and its orders. Each Gson name matches its Java field, so
 * JSON keys map one to one. The constructor only copies its arguments and does no checks, so null
 * orders or inconsistent times are kept as given.
 */
package com.payment.fahrerapp;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 *  Einzelne gefahrene Tour
 */

public class DrivenTour {

    @SerializedName("drivenToursId")
    public int drivenToursId;
    @SerializedName("tourObject")
    public  String tourObject;
    @SerializedName("driverStartTime")
    public long driverStartTime;
    @SerializedName("driverEndTime")
    public long driverEndTime;
    @SerializedName("calculatedEndTime")
    public long calculatedEndTime;
    @SerializedName("orders")
    public ArrayList<Order> orders;

    public DrivenTour(int _drivenToursId, String _tourObject, long _driverStartTime, long _driverEndTime, long _calculatedEndTime, ArrayList<Order> _orders) {
        this.drivenToursId = _drivenToursId;
        this.tourObject = _tourObject;
        this.driverStartTime = _driverStartTime;
        this.driverEndTime = _driverEndTime;
        this.calculatedEndTime = _calculatedEndTime;
        // The list reference is stored as passed, so later changes the caller makes to that list
        // also show up in this tour.
        this.orders = _orders;
    }
}
