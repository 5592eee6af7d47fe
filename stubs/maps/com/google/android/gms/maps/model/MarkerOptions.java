/*
 * Stand-in for the Google Maps Android API (play-services-maps), whose map needs the Google Play
 * services app on a device. It draws nothing: it keeps the markers and the camera target so that
 * what the screens did can be read back. Only the members the app calls are here.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions title(String title) { this.title = title; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
}
