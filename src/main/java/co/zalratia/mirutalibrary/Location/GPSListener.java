package co.zalratia.mirutalibrary.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the device's GPS and network providers. The latest fix stays in latitude and longitude,
 * and every fix is handed to the listeners added with addListener.
 */
public class GPSListener implements LocationListener {

    public double latitude;
    public double longitude;

    private final LocationManager _manager;
    private final List<ILocationListener> _listeners = new ArrayList<ILocationListener>();
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    public GPSListener(Context context) {
        _manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void addListener(ILocationListener listener) { _listeners.add(listener); }

    public void removeListener(ILocationListener listener) { _listeners.remove(listener); }

    /**
     * Starts from the last known fix, then asks both providers for updates.
     */
    public void start() {
        try {
            for (String provider : PROVIDERS) {
                Location last = _manager.getLastKnownLocation(provider);
                if (last != null) keep(last);
                _manager.requestLocationUpdates(provider, 1000, 0, this);
            }
        } catch (SecurityException | IllegalArgumentException ex) {
            // Without the permission or the provider there are simply no fixes.
        }
    }

    public void stop() { _manager.removeUpdates(this); }

    private void keep(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    @Override
    public void onLocationChanged(Location location) {
        keep(location);
        for (ILocationListener listener : new ArrayList<ILocationListener>(_listeners)) {
            listener.onLocationChanged(location);
        }
    }
}
