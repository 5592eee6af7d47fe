/*
 * Stand-in for the Google Maps Android API (play-services-maps), whose map needs the Google Play
 * services app on a device. It draws nothing: it keeps the markers and the camera target so that
 * what the screens did can be read back. Only the members the app calls are here.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public String getTitle() { return title; }
}
