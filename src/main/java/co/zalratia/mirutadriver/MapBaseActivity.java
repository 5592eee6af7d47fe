/*
 * Base for ride screens that draws the driver, pickup and drop-off markers and keeps the camera
 * framing them. onCreate parses the ride from the "carrera" extra. onStart builds the markers and
 * registers a GPS listener that onStop removes. Each move of more than 2 m moves the driver
 * marker, refits the camera and calls the onLocationChange hook.
 */
package co.zalratia.mirutadriver;

import android.location.Location;
import android.os.Bundle;

import co.zalratia.mirutalibrary.BaseActivity;
import co.zalratia.mirutalibrary.Location.ILocationListener;
import co.zalratia.mirutalibrary.Models.Carrera;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MapBaseActivity extends BaseActivity {

	protected Marker _driver;
	protected Marker _origen;
	protected Marker _destino;

	protected Carrera _carrera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    try {
		    // If the extra is missing or does not parse, the method returns here, and neither
		    // _carrera nor _lastLocation is set.
		    _carrera = Carrera.parse(getIntent().getStringExtra("carrera"));
	    }catch(Exception ex){
		    return;
	    }

	    // Starting at latitude 0 and longitude 0 puts any real first fix far beyond 2 m, so that
	    // fix passes the filter and places the driver.
	    _lastLocation = new Location("Default");
	    _lastLocation.setLatitude(0);
	    _lastLocation.setLongitude(0);

	}

	protected Location _lastLocation;
	protected ILocationListener _listener;

	@Override
	protected void onStart() {
		super.onStart();

		setUpMapIfNeeded(R.id.mapFragment);
		startMap();

		_listener = new ILocationListener() {
			@Override
		    public void onLocationChanged(Location location) {

				float distance = location.distanceTo(_lastLocation);
				if (distance > 2 /*m*/) {
					// The hook receives the old location before it is replaced. Moves of 1.5 m are
					// ignored and do not advance _lastLocation, so two such steps add up to 3 m
					// and then pass.
					onLocationChange(_lastLocation, location, distance);
					_lastLocation = location;

					if(_driver != null) {
						_driver.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
						fitBounds();
					}
				}
            }
        };

		gpsListener.addListener(_listener);
	}

	/**
	 * This is empty here, and subclasses override it to react to each accepted move.
	 */
	protected void onLocationChange(Location lastLocation, Location newLocation, float distance){

	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded(R.id.mapFragment);
	}

	@Override
	protected void onStop() {
		super.onStop();

		gpsListener.removeListener(_listener);
	}

	private void startMap(){

		MarkerOptions markerOptions = new MarkerOptions()
				.position(new LatLng(gpsListener.latitude, gpsListener.longitude)).title("Driver").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_conductor));
		// onStart runs on every return to the screen, so these null checks stop a marker from
		// being added twice.
		if(_driver == null)
			_driver = _map.addMarker(markerOptions);

		markerOptions = new MarkerOptions()
				.position(new LatLng(_carrera.origen.latitud, _carrera.origen.longitud)).title("Origen").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_cliente));
		if(_origen == null)
			_origen = _map.addMarker(markerOptions);

		markerOptions = new MarkerOptions()
				.position(new LatLng(_carrera.destino.latitud, _carrera.destino.longitud)).title("Destino").icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_destino));
		if(_destino == null)
			_destino = _map.addMarker(markerOptions);

		_map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				fitBounds();
			}
		});

    }

	protected void fitBounds(){
		LatLngBounds.Builder builder = LatLngBounds.builder();

		if(_driver != null)	builder.include(_driver.getPosition());
		if(_origen != null)	builder.include(_origen.getPosition());
		if(_destino != null) builder.include(_destino.getPosition());

		// The 40 is padding, in pixels, around the three positions.
		CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 40);

		try {
			_map.moveCamera(cu);
		}catch(Exception ex){
		}
	}


}
