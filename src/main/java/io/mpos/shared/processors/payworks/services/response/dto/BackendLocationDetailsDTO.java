/*
 * Holds a location as three strings, horizontal accuracy, longitude and latitude, kept as text
 * rather than numbers, so "1.0" and "1.00" compare unequal. equals checks horizontalAccuracy,
 * latitude, longitude while hashCode folds horizontalAccuracy, longitude, latitude. The order
 * differs, but the same three fields take part, so equal objects still hash alike.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendLocationDetailsDTO {

    String horizontalAccuracy;
    String longitude;
    String latitude;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match; null and other types return false.
        if (o == null || getClass() != o.getClass()) return false;

        final BackendLocationDetailsDTO that = (BackendLocationDetailsDTO) o;

        if (horizontalAccuracy != null ? !horizontalAccuracy.equals(that.horizontalAccuracy) : that.horizontalAccuracy != null)
            return false;
        if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null) return false;
        if (longitude != null ? !longitude.equals(that.longitude) : that.longitude != null) return false;

        return true;
    }

    public String getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    @Override
    public int hashCode() {
        // Example: longitude "A" with the others null gives 0, then 31 * 0 + 65 = 65, then 31 * 65
        // + 0 = 2015.
        int result = horizontalAccuracy != null ? horizontalAccuracy.hashCode() : 0;
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        return result;
    }

    public void setHorizontalAccuracy(String horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "BackendLocationDetailsDTO{" +
                "horizontalAccuracy='" + horizontalAccuracy + '\'' +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                '}';
    }
}
