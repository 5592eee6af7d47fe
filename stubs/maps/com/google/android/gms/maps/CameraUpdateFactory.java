/*
 * Stand-in for the Google Maps Android API (play-services-maps), whose map needs the Google Play
 * services app on a device. It draws nothing: it keeps the markers and the camera target so that
 * what the screens did can be read back. Only the members the app calls are here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    /** The zoom only matters to a drawn map. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng);
    }

    /** The camera goes to the centre of the bounds; the padding only matters to a drawn map. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds.getCenter());
    }
}
