/*
 * Runs the taximeter screen for one ride, which is parsed from the intent extra "carrera". While
 * the ride is EnCurso, GPS distance accumulates, and each chronometer tick turns elapsed minutes
 * and kilometres into a fare using the tariff for the driver's vehicle type. A 30-second loop in
 * doTimer reports the driver's position and polls the ride state; validateStatus then maps that
 * state to the visible buttons. The driver starts the ride by typing a code equal to carreraId and
 * ends it with onFinalizar, which sends the distance, minutes and fare to the server.
 */
package co.zalratia.mirutadriver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.Behavior.Validator;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.Carrera;
import co.zalratia.mirutalibrary.Models.EstadoCarrera;
import co.zalratia.mirutalibrary.Models.EstadoTaxista;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Models.Tarifa;
import co.zalratia.mirutalibrary.Models.Ubicacion;
import co.zalratia.mirutalibrary.Models.Usuario;
import co.zalratia.mirutalibrary.Net.CommunicationUtility;
import co.zalratia.mirutalibrary.Net.FileDownloader;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;

import java.util.Timer;
import java.util.TimerTask;

public class TaximetroActivity extends MapBaseActivity {

    /**
     * Stays null until getTarifa's callback arrives; validateStatus keeps Iniciar hidden until
     * then.
     */
    private Tarifa _tarifa;
    private Button btnIniciar, btnFinalizar, btnCerrar, btnPdf;
    private TextView txtDistancia, txtValor, lblDireccion;
    private Timer _timer;
    /**
     * Current ride state, set from the parsed ride, by each successful poll, and locally after a
     * successful start or finish.
     */
    private EstadoCarrera _estadoCarrera;
    /**
     * Metres travelled while EnCurso; the tick divides this by 1000 to get kilometres.
     */
    private double _distance;
    /**
     * Last fare computed by a chronometer tick; onFinalizar sends this value as it stands.
     */
    private double _valor;
    private Chronometer crTiempo;
    /**
     * Posted to the UI thread by each Timer task so that doTimer runs there.
     */
    private Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            doTimer();
        }
    };
    /**
     * Each flag is true while its server request is pending, so the next tick skips that request.
     */
    private boolean _rnReporte, _rnConsulta;
    /**
     * Set when distance was added and cleared when a report is sent, so an unchanged position is
     * not reported again.
     */
    private boolean _changed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taximetro);

        try {
            // If the extra can't be parsed, setup stops here: no views are bound, and neither the
            // timer nor the tariff request is started.
            _carrera = Carrera.parse(getIntent().getStringExtra("carrera"));
            _estadoCarrera = _carrera.estado;
        } catch (Exception e) {
            return;
        }

        btnIniciar = (Button) findViewById(R.id.btnIniciar);
        btnFinalizar = (Button) findViewById(R.id.btnFinalizar);
        btnCerrar = (Button) findViewById(R.id.btnCerrar);
        btnPdf = (Button) findViewById(R.id.btnPdf);
        txtDistancia = (TextView) findViewById(R.id.txtDistancia);
        txtValor = (TextView) findViewById(R.id.txtValor);
        lblDireccion = (TextView) findViewById(R.id.lblDireccion);
        crTiempo = (Chronometer) findViewById(R.id.crTiempo);
        crTiempo.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Example: 3,725,000 ms gives hh = 1, mm = 125,000 / 60,000 = 2, ss = 5,000 /
                // 1,000 = 5, shown as "01:02:05".
                long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
                int hh = (int)(elapsedMillis / 3600000);
                int mm = (int)(elapsedMillis - hh * 3600000) / 60000;
                int ss = (int)(elapsedMillis - hh * 3600000 - mm * 60000) / 1000;
                String t = (hh < 10 ? "0" + hh : "" + hh) + ":" +
                        (mm < 10 ? "0" + mm : "" + mm) + ":" +
                        (ss < 10 ? "0" + ss : "" + ss);
                chronometer.setText(t);

                // Minutes are truncated, so 12.9 minutes bills as 12. Example: minima 4000, minuto
                // 200, kilometro 800, 12 minutes and 3,500 m give 4000 + 2400 + 2800 = 9200.
                int minutos = ((int) elapsedMillis) / 60000;
                float kilometros = ((float) _distance) / 1000;
                _valor = _tarifa.minima + minutos * _tarifa.minuto + kilometros * _tarifa.kilometro;

                txtDistancia.setText(String.format("%.2f Km", kilometros));
                txtValor.setText(String.format("$%.2f", _valor));
            }
        });
        // Order matters: the first validateStatus runs with no tariff, so Iniciar stays hidden;
        // getTarifa shows it later through its callback.
        validateStatus();
        doTimer();
        getTarifa();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks. The isDestroyed check in doTimer covers a task that was
        // already posted.
        if (_timer != null) _timer.cancel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_taximetro, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onLocationChange(Location previousLocation, Location location, float distance) {
        super.onLocationChange(previousLocation, location, distance);
        // Distance is only counted during the ride, so travel before the start or after the finish
        // adds no fare.
        if (_estadoCarrera == EstadoCarrera.EnCurso) {
            _distance += distance;
            _changed = true;
        }
    }

    /**
     * Runs once from onCreate, then re-schedules itself every 30 s on the screen's Timer, hopping
     * back to the UI thread via _runnable, until the screen is destroyed.
     */
    private void doTimer() {
        if (isDestroyed()) return;
        // The report uses the listener's latest coordinates and an empty address.
        Ubicacion ubicacion = new Ubicacion();
        ubicacion.latitud = gpsListener.latitude;
        ubicacion.longitud = gpsListener.longitude;
        ubicacion.direccion = "";

        // Location is only reported when some distance was added during the ride since the last
        // report.
        // The _rnReporte and _rnConsulta flags keep at most one report and one status query in
        // flight; each callback clears its flag.
        if (!_rnReporte & _changed) {
            _rnReporte = true;
            _changed = false;
            Usuario.reportarEstado(ubicacion, MiRutaApplication.estadoTaxista(), new ICallback() {
                @Override
                public void onFinish(ServerResponse response) {
                    _rnReporte = false;
                }
            });
        }
        if (!_rnConsulta) {
            _rnConsulta = true;
            Carrera.getEstado(_carrera.carreraId, new IDataCallback<EstadoCarrera>() {
                @Override
                public void onFinish(ServerResponse response, EstadoCarrera result) {
                    // On a failed poll the previous state is kept. The flag below is cleared
                    // either way, so the next tick retries.
                    if (response.success) {
                        _estadoCarrera = result;
                        validateStatus();
                    }
                    _rnConsulta = false;
                }
            });
        }

        // One Timer is reused. Each call schedules a single one-shot task 30 s ahead, and that
        // task calls doTimer again, which forms the loop.
        if (_timer == null) _timer = new Timer();
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread; doTimer touches views and
                // callbacks, so it is sent back to the UI thread.
                runOnUiThread(_runnable);
            }
        }, 30 * 1000);
    }

    @Override
    protected void fitBounds() {
        // Instead of fitting several points, the camera centres on the driver's marker at zoom 16.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(_driver.getPosition(), 16);

        try {
            // Any exception from moveCamera is swallowed, and the camera stays where it was.
            _map.moveCamera(cu);
        } catch (Exception ignored) {}
    }

    /**
     * Shows the buttons that match the ride state and shows the origin or destination address.
     * Only Documentacion shows the origin.
     */
    private void validateStatus() {
        boolean isOrigen = true;
        switch (_estadoCarrera) {
            case Documentacion:
                // Start is offered only once a tariff exists, because the chronometer tick reads
                // _tarifa to compute the fare.
                btnIniciar.setVisibility(_tarifa != null ? View.VISIBLE : View.GONE);
                btnFinalizar.setVisibility(View.GONE);
                btnCerrar.setVisibility(View.GONE);
                btnPdf.setVisibility(View.VISIBLE);
                break;
            case EnCurso:
                isOrigen = false;
                btnIniciar.setVisibility(View.GONE);
                btnFinalizar.setVisibility(View.VISIBLE);
                btnCerrar.setVisibility(View.GONE);
                btnPdf.setVisibility(View.VISIBLE);
                break;
            case Finalizada:
                isOrigen = false;
                btnIniciar.setVisibility(View.GONE);
                btnFinalizar.setVisibility(View.GONE);
                btnCerrar.setVisibility(View.VISIBLE);
                btnPdf.setVisibility(View.VISIBLE);
                break;
            default:
                btnIniciar.setVisibility(View.GONE);
                btnFinalizar.setVisibility(View.GONE);
                btnCerrar.setVisibility(View.GONE);
                btnPdf.setVisibility(View.GONE);
                break;
        }
        // Before the ride starts, the address shown is the pickup. In every other state, the
        // destination is shown.
        lblDireccion.setText(isOrigen
                ? String.format("Origen: %s", _carrera.origen.direccion)
                : String.format("Destino: %s", _carrera.destino.direccion));
    }

    public void onPdf(View view) {
        // Indeterminate progress dialog, dismissed when the download callback runs.
        final ProgressDialog dialog = ProgressDialog.show(this, "Espere", "Descargando archivo...", true);
        FileDownloader downloader = new FileDownloader() {
            @Override
            protected void onPostExecute(Uri result) {
                super.onPostExecute(result);
                dialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The downloaded file is handed to whichever installed app can view PDFs. If none
                // exists, a toast is shown instead.
                intent.setDataAndType(result, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(TaximetroActivity.this, "No hay aplicaciones para visualizar archivos PDF", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The file name is the ride id, so ride 57 downloads "57.pdf" from the server path
        // "/Files/Doc/57.pdf".
        String name = String.format("%s.pdf", _carrera.carreraId);
        String url = CommunicationUtility.GenerateUrl("/Files/Doc/" + name);
        downloader.execute(url, name);
    }

    private void getTarifa() {
        Usuario usuario = MiRutaApplication.loggedUser();
        // The tariff is chosen by the logged-in user's vehicle type. Re-running validateStatus in
        // the callback is what makes Iniciar appear.
        Tarifa.get(usuario.vehiculo.tipo, new IDataCallback<Tarifa>() {
            @Override
            public void onFinish(ServerResponse response, Tarifa result) {
                _tarifa = result;
                validateStatus();
            }
        });
    }

    public void onIniciar(View view) {
        final EditText input;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null view marks a retry after a wrong code, so the title asks again instead of
        // prompting for the first time.
        builder.setTitle(view == null
                ? "No es un código válido, intente nuevamente"
                : "Ingrese el código de la carrera");

        // Set up the input
        input = new EditText(this);
        // Only numeric input is accepted for the ride code
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                int code;
                try {
                    // Empty or non-numeric text throws NumberFormatException and reopens the
                    // prompt as a retry.
                    code = Integer.parseInt(input.getText().toString());
                } catch (NumberFormatException e) {
                    onIniciar(null);
                    return;
                }
                // The typed code must equal carreraId. For ride 57 only "57" starts it; anything
                // else reprompts until it matches or the user cancels.
                if (code == _carrera.carreraId) {
                    iniciarCarrera();
                } else {
                    onIniciar(null);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; the ride stays in Documentacion.
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void iniciarCarrera() {
        Carrera.iniciar(_carrera.carreraId, new ICallback() {
            @Override
            public void onFinish(ServerResponse response) {
                if (response.success) {
                    // Resetting the base to now starts the billed time at zero, so the first ticks
                    // show just the minimum fare plus distance.
                    crTiempo.setBase(SystemClock.elapsedRealtime());
                    crTiempo.start();
                    // The state is set locally so Finalizar shows at once, without waiting for the
                    // next 30-second poll.
                    _estadoCarrera = EstadoCarrera.EnCurso;
                    validateStatus();
                } else {
                    Validator.promptError(response.message, TaximetroActivity.this, false);
                }
            }
        });
    }

    public void onFinalizar(View view) {
        // Elapsed time is measured from the base set in iniciarCarrera.
        long elapsedMillis = SystemClock.elapsedRealtime() - crTiempo.getBase();
        // Distance is truncated to whole metres, and elapsed time to whole minutes. For example,
        // 1,530,000 ms sends 25.
        Carrera.finalizar(_carrera.carreraId, (int)_distance, (int)elapsedMillis / 60000, _valor, new ICallback() {
            @Override
            public void onFinish(ServerResponse response) {
                // The ride is closed locally and the driver is marked available only once the
                // server has recorded it.
                if (response.success) {
                    // Stopping the chronometer freezes the displayed time and the fare, since both
                    // are recomputed only on ticks.
                    crTiempo.stop();
                    _estadoCarrera = EstadoCarrera.Finalizada;
                    MiRutaApplication.estadoTaxista(EstadoTaxista.Disponible);
                    validateStatus();
                    Validator.prompt("¡Carrera finalizada!",
                            "La carrera finalizó y está incluida en su lista de carreras por cobrar.",
                            TaximetroActivity.this, false);
                } else {
                    Validator.promptError(response.message, TaximetroActivity.this, false);
                }
            }
        });
    }

    public void onCerrar(View view) {
        Intent intent = new Intent(this, MapaActivity.class);
        // If a MapaActivity is already in the back stack, CLEAR_TOP finishes the screens above it,
        // this one included, instead of stacking a new map.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
