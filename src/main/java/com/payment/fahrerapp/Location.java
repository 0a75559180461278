/*
 * Captures one position fix for a device. It stores the fix time as formatted text instead of the
 * raw millisecond value passed in, and copies the other measurements unchanged.
 */
package com.payment.fahrerapp;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Location {

    public double latitude;
    public double longitude;
    public double accuracy;
    public double altitude;
    public double bearing;
    public double speed;
    public  String timeOfFix;
    public String deviceId;

    public Location(double _latitude, double _longitude, double _accuracy, double _altitude, double _bearing, double _speed, long _timeOfFix, String _deviceId) {
        this.latitude = _latitude;
        this.longitude = _longitude;
        this.accuracy = _accuracy;
        this.altitude = _altitude;
        this.bearing = _bearing;
        this.speed = _speed;

        // The pattern uses the device's default time zone. For example, _timeOfFix 1500 formats as
        // "1970-01-01 00:00:01.500" only when that zone is UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String dateString  = sdf.format(new Date(_timeOfFix));

        this.timeOfFix = dateString;
        this.deviceId = _deviceId;
    }

}
