package braga.cobrador.utils;

import braga.cobrador.model.GeoLocation;

/**
 * The last known location, sent in the geo block of every request. Until the first fix it is an
 * empty GeoLocation, never null.
 */
public class Location {

    private static volatile GeoLocation location = new GeoLocation();

    private Location() {
    }

    public static GeoLocation get() {
        return location;
    }

    public static void setLocation(GeoLocation p_location) {
        location = p_location;
    }
}
