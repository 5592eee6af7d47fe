/*
 * Shows the driver's position on a map and keeps polling the server for rides. On create it asks
 * for the driver's active rides: if there is one it opens the taximeter screen, and in every case
 * it then starts doTimer. Every 30 s, doTimer reports the position if it has moved, fetches
 * available rides while the driver is available, and checks the state of the ride on screen. Rides
 * are walked one at a time through a CarreraEnumerator by onNext, which skips rejected rides and
 * fills the ride panel. The location listener moves the taxi marker and sets _changed, which the
 * next tick consumes, and the status button toggles availability through onEstado and showStatus.
 */
package co.zalratia.mirutadriver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.zalratia.mirutadriver.Behavior.CarreraEnumerator;
import co.zalratia.mirutalibrary.BaseActivity;
import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.Behavior.Validator;
import co.zalratia.mirutalibrary.Location.ILocationListener;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.AccountStatus;
import co.zalratia.mirutalibrary.Models.Carrera;
import co.zalratia.mirutalibrary.Models.EstadoCarrera;
import co.zalratia.mirutalibrary.Models.EstadoTaxista;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Models.Ubicacion;
import co.zalratia.mirutalibrary.Models.Usuario;
import co.zalratia.mirutalibrary.Models.Vehiculo;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Timer;
import java.util.TimerTask;

public class MapaActivity extends BaseActivity {
	
	private Usuario _loggedUser;
	private Button btnEstado;
	
	/**
	 * Created once in startMap; the location listener and fitBounds move or read it.
	 */
	private Marker _taxi;
	
	private ILocationListener _listener;
	/**
	 * Null until a non-empty batch of available rides arrives while the driver is available;
	 * onNext, onRechazar and onDetalles read its current ride.
	 */
	private CarreraEnumerator _enum;
	/**
	 * _changed is set once the driver has moved more than 2 m and is needed for a position report;
	 * sending the report clears it.
	 * Each _rn flag marks a request still in flight, so a later tick does not start a second one.
	 */
	private boolean _changed = false, _rnReporte = false, _rnCarreras = false, _rnStatus = false;
	private Timer _timer;
	private Location _lastLocation;
	
	private View vwCarrera;
	private TextView lblOrigen, lblDestino, lblEstado;
	
	/**
	 * Filled by findVehiculo when the server returns the driver's vehicle.
	 */
	private Vehiculo _vehiculo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapa);
		
		_loggedUser = MiRutaApplication.loggedUser();
		btnEstado = (Button) findViewById(R.id.btnEstado);
		
		vwCarrera = findViewById(R.id.vwCarrera);
		lblOrigen = (TextView) findViewById(R.id.lblOrigen);
		lblDestino = (TextView) findViewById(R.id.lblDestino);
		lblEstado = (TextView) findViewById(R.id.lblEstado);

		// findCarrera starts the polling loop once per screen instance, and its callback may
		// change the status and call showStatus again.
		findCarrera();
		showStatus();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// startMap adds the marker to _map, so the map must be set up first.
		setUpMapIfNeeded(R.id.mapFragment);
		startMap();
		
		// The reference point for the 2 m test is reset on every start, so the first fix after a
		// start is normally far enough from (0, 0) to count as a move.
		_lastLocation = new Location("Default");
		_lastLocation.setLatitude(0D);
		_lastLocation.setLongitude(0D);
		
		// A fix 1.5 m from the last accepted one is ignored, leaving _lastLocation and _changed as
		// they were, so small GPS jitter neither moves the camera nor triggers a report.
		_listener = new ILocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location.distanceTo(_lastLocation) > 2F) {
					_lastLocation = location;
					_changed = true;
					if (_taxi != null) {
						_taxi.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
						fitBounds();
					}
				}
			}
		};
		// A new listener is added on each start and removed in onStop, so updates only arrive
		// while the screen is visible.
		gpsListener.addListener(_listener);
		
		Usuario usuario = MiRutaApplication.loggedUser();
		if (usuario.accountStatus == AccountStatus.Inactive) {
			Validator.prompt("Usuario inactivo", "Aún no es un usuario activo. Para poder recibir carreras deberá ser aprobado por un administrador.", this, false);
		}
		
		// Runs on every start, so a driver without a registered vehicle is always sent to register
		// one.
		findVehiculo();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops pending ticks, and doTimer's isDestroyed check stops a tick that is
		// already queued on the UI thread.
		if (_timer != null) _timer.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mapa, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Both Menu and Back open MenuActivity instead of leaving this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
			startActivityForResult(new Intent(this, MenuActivity.class), 0);
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void startMap() {
		MarkerOptions options = new MarkerOptions()
			.position(new LatLng(gpsListener.latitude, gpsListener.longitude))
			.title("Usuario")
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_conductor));
		
		// Adding the marker only while it is null keeps repeated onStart calls from stacking
		// markers.
		if (_taxi == null) _taxi = _map.addMarker(options);
		
		_map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				fitBounds();
			}
		});
	}
	
	protected void fitBounds() {
		// Centres on the taxi marker at zoom 16, and any exception from moveCamera is ignored, so
		// the camera stays where it was.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(_taxi.getPosition(), 16f);
		try {
			_map.moveCamera(cameraUpdate);
		}
		catch (Exception ex) {
		}
	}
	
	private void findVehiculo() {
		Vehiculo.getDatos(_loggedUser.userGuid, new IDataCallback<Vehiculo>() {
			@Override
			public void onFinish(ServerResponse response, Vehiculo vehiculo) {
				// A null vehicle opens vehicle registration with CLEAR_TOP.
				if (vehiculo == null) {
					Intent intent = new Intent(MapaActivity.this, RegVehiculoActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);					
				}
				else {
					_vehiculo = vehiculo;
				}
			}
		});
	}
	
	/**
	 * One polling tick. It is first started by findCarrera, and each run schedules the next one
	 * 30000 ms later on the screen's Timer, until the screen is destroyed.
	 */
	private void doTimer() {
		// A destroyed screen neither polls nor reschedules, which ends the chain.
		if (isDestroyed()) return;
		final Ubicacion ubicacion = new Ubicacion();
		ubicacion.latitud = gpsListener.latitude;
		ubicacion.longitud = gpsListener.longitude;
		ubicacion.direccion = "";
		if (!_rnReporte & _changed) {
			_rnReporte = true;
			// Clearing the flag before sending means a move during the request sets it again for
			// the next tick.
			_changed = false;
			Usuario.reportarEstado(ubicacion, MiRutaApplication.estadoTaxista(), new ICallback() {
				@Override
				public void onFinish(ServerResponse response) {
					_rnReporte = false;
				}
			});
		}

		// _rnCarreras stays true while a batch is being walked; onNext clears it once the batch
		// runs out, so a new batch is fetched only after the current one is used up.
		if (!_rnCarreras & MiRutaApplication.estadoTaxista() == EstadoTaxista.Disponible) {
			_rnCarreras = true;
			Carrera.getDisponibles(ubicacion, 5, new IDataCallback<Carrera[]>() {
				@Override
				public void onFinish(ServerResponse response,
						Carrera[] carreras) {
					// The status is checked again because it can change while the request is
					// pending.
					if (carreras != null && carreras.length > 0 & MiRutaApplication.estadoTaxista() == EstadoTaxista.Disponible) {
						_enum = new CarreraEnumerator(carreras);
						onNext();
					}
					else {
						_rnCarreras = false;
					}
				}
			});
		}
		
		if (!_rnStatus & _enum != null && _enum.getCurrent() != null) {
			_rnStatus = true;
			Carrera.getEstado(_enum.getCurrent().carreraId, new IDataCallback<EstadoCarrera>() {
				@Override
				public void onFinish(ServerResponse response,
						EstadoCarrera estado) {
					_rnStatus = false;
					// Only a ride still in EnEspera or RechazadaFavorito stays on screen; any
					// other state, or a failed response, advances to the next ride.
					if (response.success && estado != EstadoCarrera.EnEspera & estado != EstadoCarrera.RechazadaFavorito) {
						onNext();
					}
				}
			});
		}
		
		// The Timer is one-shot per tick, and each run hands doTimer to the UI thread because it
		// updates views.
		if (_timer == null) _timer = new Timer();
		_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(_runnable);
			}
		}, 30000);
	}
	
	private Runnable _runnable = new Runnable() {
		@Override
		public void run() {
			doTimer();
		}
	};
	
	public void onRechazar(View sender) {
		// The id goes into the application's rejection list, so onNext skips it now and in later
		// batches.
		MiRutaApplication.addRechazo(_enum.getCurrent().carreraId);
		onNext();
	}
	
	public void onDetalles(View sender) {
		Intent intent = new Intent(this, DetalleActivity.class);
		// The ride travels as its toString text under the key carrera.
		intent.putExtra("carrera", _enum.getCurrent().toString());
		startActivity(intent);
	}
	
	private void onNext() {
		Carrera current = _enum.getNext();
		if (current == null) {
			_rnCarreras = false;
			vwCarrera.setVisibility(View.GONE);
		}
		else {
			// Recursion skips rejected rides until a shown ride or the end of the batch.
			if (MiRutaApplication.inRechazos(current.carreraId)) {
				onNext();
			}
			else {
				// The alarm only sounds when the screen is not in front.
				if (!_activityIsActive) playAlarm(getIntent(), R.drawable.ic_launcher, "Nuevas carreras disponibles", "Hay una nueva carrera disponible");
				vwCarrera.setVisibility(View.VISIBLE);
				lblOrigen.setText("Origen: " + current.origen.direccion);
				lblDestino.setText("Destino: " + current.destino.direccion);
				lblEstado.setText("Estado: " + current.estado.getStringValue());
			}
		}
	}
	
	public void onEstado(View sender) {
		final Ubicacion ubicacion = new Ubicacion();
		ubicacion.latitud = gpsListener.latitude;
		ubicacion.longitud = gpsListener.longitude;
		ubicacion.direccion = "";
		
		_rnReporte = true;
		EstadoTaxista estado = MiRutaApplication.estadoTaxista();
		// Desconectado or NoDisponible becomes Disponible, and Disponible becomes NoDisponible;
		// any other state is reported unchanged.
		if (estado == EstadoTaxista.Desconectado | estado == EstadoTaxista.NoDisponible) {
			estado = EstadoTaxista.Disponible;
		}
		else if (estado == EstadoTaxista.Disponible) {
			estado = EstadoTaxista.NoDisponible;
		}
		final EstadoTaxista estadoFinal = estado;
		Usuario.reportarEstado(ubicacion, estado, new ICallback() {
			@Override
			public void onFinish(ServerResponse response) {
				// The new status is stored once the call finishes, whatever response.success says,
				// and _rnReporte held true until then kept ticks from reporting at the same time.
				MiRutaApplication.estadoTaxista(estadoFinal);
				_rnReporte = false;
				showStatus();
			}
		});
	}
	
	private void showStatus() {
		EstadoTaxista estado = MiRutaApplication.estadoTaxista();
		// Inactive accounts lose the button; for the others, any state outside the three handled
		// ones hides it as well.
		if (_loggedUser.accountStatus == AccountStatus.Inactive) {
			btnEstado.setVisibility(View.GONE);
		}
		if (estado == EstadoTaxista.Desconectado | estado == EstadoTaxista.NoDisponible) {
			btnEstado.setText("Cambiar a DISPONIBLE");
		}
		else if (estado == EstadoTaxista.Disponible) {
			btnEstado.setText("Cambiar a NO DISPONIBLE");
		}
		else {
			btnEstado.setVisibility(View.GONE);
		}
	}
	
	private void findCarrera() {
		final ProgressDialog dialog = ProgressDialog.show(this, "Espere", "Cargando estado actual...", true);
		Carrera.getActivas(new IDataCallback<Carrera[]>() {
			@Override
			public void onFinish(ServerResponse response,
					final Carrera[] carreras) {
				dialog.dismiss();
				// Only the first active ride is opened, and a local EnCarrera status with no
				// active ride falls back to NoDisponible.
				if (carreras != null && carreras.length > 0) {
					Intent intent = new Intent(MapaActivity.this, TaximetroActivity.class);
					intent.putExtra("carrera", carreras[0].toString());
					startActivity(intent);
				}
				else if (MiRutaApplication.estadoTaxista() == EstadoTaxista.EnCarrera) {
					MiRutaApplication.estadoTaxista(EstadoTaxista.NoDisponible);
					showStatus();
				}
				doTimer();
			}
		});
	}

	@Override
	public void onMenu(View sender) {
		startActivityForResult(new Intent(this, MenuActivity.class), 0);
	}

}
