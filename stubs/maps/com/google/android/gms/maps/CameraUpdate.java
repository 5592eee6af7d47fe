/*
 * Stand-in for the Google Maps Android API (play-services-maps), whose map needs the Google Play
 * services app on a device. It draws nothing: it keeps the markers and the camera target so that
 * what the screens did can be read back. Only the members the app calls are here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
