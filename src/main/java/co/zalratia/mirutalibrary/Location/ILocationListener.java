package co.zalratia.mirutalibrary.Location;

import android.location.Location;

import java.util.EventListener;

/**
 * Listener notified with each new Location.
 */
public interface ILocationListener extends EventListener {
    void onLocationChanged(Location location);
}
