/*
 * Drives the driver's map, offer panel, ride details and taximeter screens under Robolectric, and
 * checks views, started intents, notifications and the ride or driver state read back through the
 * library. Each test builds its scene from inherited helpers: a client's ride request, a login as
 * the acting driver, a GPS fix, then opening a screen and polling it. Some tests log in as DRIVER2
 * to act as a rival driver and then log back in as DRIVER before the next poll or click, because
 * the logged-in user is shared application state. moveAccountAway makes the current session's next
 * requests fail, so tests can check that screens survive refused calls and recover after a fresh
 * login.
 */
package co.zalratia.mirutadriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.AccountType;
import co.zalratia.mirutalibrary.Models.Carrera;
import co.zalratia.mirutalibrary.Models.EstadoCarrera;
import co.zalratia.mirutalibrary.Models.EstadoPago;
import co.zalratia.mirutalibrary.Models.EstadoTaxista;
import co.zalratia.mirutalibrary.Models.Pago;
import co.zalratia.mirutalibrary.Models.Tarifa;
import co.zalratia.mirutalibrary.Models.TipoDoc;
import co.zalratia.mirutalibrary.Models.TipoVehiculo;
import co.zalratia.mirutalibrary.Models.Ubicacion;
import co.zalratia.mirutalibrary.Models.Usuario;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

/** The map, ride offers, details, acceptance and the taximeter. */
public class MapTest extends AppTestBase {

    /**
     * Looks up the map fragment by R.id.mapFragment and returns its GoogleMap; it is used on both
     * MapaActivity and DetalleActivity, so the cast or the call fails if either layout lacks that
     * fragment.
     */
    private static GoogleMap map(android.app.Activity activity) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
    }

    /**
     * Returns the first marker whose title equals the given one, comparing with title.equals so
     * markers with a null title are skipped; a missing marker throws AssertionError naming the
     * title instead of returning null.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) if (title.equals(marker.getTitle())) return marker;
        throw new AssertionError("no marker " + title);
    }

    /**
     * Reads the ride's current state from the server as whoever is logged in, through fetch, which
     * returns the value the callback receives.
     */
    private EstadoCarrera estado(Carrera carrera) {
        return fetch(callback -> Carrera.getEstado(carrera.carreraId, callback));
    }

    /** The driver, available on the map, with the offers polled once. */
    private MapaActivity availableDriver() throws Exception {
        login(DRIVER, DRIVER_PWD);
        // The fix is set before the map opens, so the screen starts with a known position, which
        // is later expected as the Driver marker in the details test.
        fix(4.6097, -74.0817);
        MapaActivity mapa = open(MapaActivity.class);
        // One press moves the driver from NoDisponible to Disponible, as
        // stateButtonReportsAndFlipsTheDriversState shows, so polls start fetching offers.
        click(mapa, R.id.btnEstado);
        poll(mapa);
        return mapa;
    }

    @Test
    public void mapResumesTheActiveRide() {
        // The ride is accepted through the library before the map opens, so the map finds an
        // active ride on start.
        Carrera carrera = requestRide(4.61, -74.08, "Carrera 7 # 24-89");
        login(DRIVER, DRIVER_PWD);
        send(callback -> Carrera.aceptar(carrera.carreraId, callback));
        MapaActivity mapa = open(MapaActivity.class);
        Intent next = shadowOf(mapa).getNextStartedActivity();
        assertEquals(TaximetroActivity.class.getName(), next.getComponent().getClassName());
        // The extra holds the ride serialised as a string, so it is parsed back and only the ids
        // are compared.
        assertEquals(carrera.carreraId, Carrera.parse(next.getStringExtra("carrera")).carreraId);
    }

    @Test
    public void newDriverIsWarnedInactiveAndSentToRegisterTheVehicle() {
        // Registers a brand-new driver account that no administrator has approved yet.
        Usuario nuevo = fetch(callback -> Usuario.registrar(AccountType.Driver, "Luis", "Gil", TipoDoc.CC, "80111222",
                "luis@example.com", "3105550000", "clave9", "LC-1", null, null, callback));
        // Sets the session directly with the new user instead of logging in through the helper.
        MiRutaApplication.loggedUser(nuevo);
        MapaActivity mapa = open(MapaActivity.class);
        // The dialog text is also passed as the failure message, so a mismatch shows what was
        // actually displayed.
        assertTrue(dialogMessage(), dialogMessage().contains("aprobado por un administrador"));
        // The state button is hidden, so an unapproved driver cannot become available.
        assertEquals(View.GONE, mapa.findViewById(R.id.btnEstado).getVisibility());
        assertEquals(RegVehiculoActivity.class.getName(), shadowOf(mapa).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpsFixesMoveTheTaxiMarkerAndTheCamera() {
        login(DRIVER, DRIVER_PWD);
        MapaActivity mapa = open(MapaActivity.class);
        // The fix comes after the screen opens, so the marker and camera must follow a live
        // location update rather than the start position.
        fix(4.6500, -74.0600);
        GoogleMap map = map(mapa);
        assertEquals(4.65, marker(map, "Usuario").getPosition().latitude, 1e-9);
        assertEquals(-74.06, map.getCameraTarget().longitude, 1e-9);
        // No screen is started because this driver has no active ride.
        assertNull(shadowOf(mapa).getNextStartedActivity());
    }

    @Test
    public void stateButtonReportsAndFlipsTheDriversState() {
        Usuario driver = login(DRIVER, DRIVER_PWD);
        MapaActivity mapa = open(MapaActivity.class);
        // The label names the state the button switches to, not the current state.
        assertEquals("Cambiar a DISPONIBLE", text(mapa, R.id.btnEstado));
        click(mapa, R.id.btnEstado);
        assertEquals("Cambiar a NO DISPONIBLE", text(mapa, R.id.btnEstado));
        assertEquals(EstadoTaxista.Disponible, MiRutaApplication.estadoTaxista());
        // The new state must reach the server as well as the local MiRutaApplication value.
        Usuario onServer = fetch(callback -> Usuario.getDatos(driver.userGuid, callback));
        assertEquals(EstadoTaxista.Disponible, onServer.estadoTaxista);
        click(mapa, R.id.btnEstado);
        assertEquals("Cambiar a DISPONIBLE", text(mapa, R.id.btnEstado));
        assertEquals(EstadoTaxista.NoDisponible, MiRutaApplication.estadoTaxista());
    }

    @Test
    public void offersShowOneAtATimeKeepWaitingRidesAndMoveOnOnceTaken() throws Exception {
        Carrera first = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        requestRide(4.6300, -74.0700, "Calle 45 # 13-20");
        // With two waiting rides, the panel shows only the older first one.
        MapaActivity mapa = availableDriver();
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.vwCarrera).getVisibility());
        assertEquals("Origen: Carrera 7 # 24-89", text(mapa, R.id.lblOrigen));
        assertEquals("Destino: Calle 80 # 30-20", text(mapa, R.id.lblDestino));
        assertEquals("Estado: En espera - Buscando taxista", text(mapa, R.id.lblEstado));

        // A second poll keeps showing the same waiting ride instead of moving to the next one.
        poll(mapa);
        assertEquals("Origen: Carrera 7 # 24-89", text(mapa, R.id.lblOrigen));

        // A rival driver takes the shown ride, so the next poll must drop it and move on.
        login(DRIVER2, DRIVER2_PWD);
        send(callback -> Carrera.aceptar(first.carreraId, callback));
        Usuario driver = login(DRIVER, DRIVER_PWD);
        pause(mapa);
        // This fix is taken while the map is paused; the poll below is expected to report it to
        // the server.
        Location moved = fix(4.6120, -74.0830);
        poll(mapa);
        assertEquals("Origen: Calle 45 # 13-20", text(mapa, R.id.lblOrigen));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) reads the first notification posted; the poll that found a new offer is expected
        // to post it with a sound.
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Nuevas carreras disponibles", shadowOf(alarm).getContentTitle());
        assertNotNull(alarm.sound);

        // The driver's position on the server matches the fix taken while paused.
        Ubicacion reported = fetch(callback -> Usuario.ubicacionTaxista(driver.userGuid, callback));
        assertEquals(moved.getLatitude(), reported.latitud, 1e-9);
    }

    @Test
    public void rejectedOffersGiveWayAndNeverShowAgain() throws Exception {
        Carrera first = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        requestRide(4.6300, -74.0700, "Calle 45 # 13-20");
        MapaActivity mapa = availableDriver();
        // Rejecting shows the next waiting ride at once.
        click(mapa, R.id.btnRechazar);
        assertEquals("Origen: Calle 45 # 13-20", text(mapa, R.id.lblOrigen));
        // The rejected id is kept in the application's rejection set, which keeps it from being
        // offered again.
        assertTrue(MiRutaApplication.inRechazos(first.carreraId));
        click(mapa, R.id.btnRechazar);
        // After both offers are rejected, the panel hides.
        assertEquals(View.GONE, mapa.findViewById(R.id.vwCarrera).getVisibility());

        requestRide(4.7000, -74.0500, "Calle 100 # 19-61");
        // The driver logs in again after the client's request, so the poll runs under the driver's
        // session.
        login(DRIVER, DRIVER_PWD);
        poll(mapa);
        // Only the new ride appears; the two rejected ones stay hidden.
        assertEquals("Origen: Calle 100 # 19-61", text(mapa, R.id.lblOrigen));
    }

    /** Moving the account to another phone ends this phone's session, so its next requests are refused. */
    private void moveAccountAway() {
        // Calls cambioDispositivo with the driver's own credentials and requires the server to
        // report success.
        assertTrue(send(callback -> Usuario.cambioDispositivo(DRIVER, DRIVER_PWD, callback)).success);
    }

    @Test
    public void refusedPollsLeaveTheMapRunningAndItsChecksGoOn() throws Exception {
        MapaActivity mapa = availableDriver();
        moveAccountAway();
        // This poll is refused; the test goes on to show that the map keeps polling afterwards.
        poll(mapa);
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        login(DRIVER, DRIVER_PWD);
        // After a fresh login, the next poll loads the offer normally.
        poll(mapa);
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.vwCarrera).getVisibility());

        moveAccountAway();
        // Another refused poll, while the shown offer is still on screen.
        poll(mapa);
        login(DRIVER2, DRIVER2_PWD);
        send(callback -> Carrera.aceptar(carrera.carreraId, callback));
        login(DRIVER, DRIVER_PWD);
        poll(mapa);
        // Once the session works again, a poll hides the offer that the rival driver accepted in
        // the meantime.
        assertEquals(View.GONE, mapa.findViewById(R.id.vwCarrera).getVisibility());
    }

    /**
     * Reads the activity's private _timer field by reflection; getDeclaredField searches only the
     * activity's own class, not its superclasses.
     */
    private static void assertStopped(android.app.Activity activity) throws Exception {
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("_timer");
        field.setAccessible(true);
        try {
            ((Timer) field.get(activity)).schedule(new TimerTask() { public void run() { } }, 60000);
            fail("the closed screen's timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void closedScreensStopTheirPolls() throws Exception {
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        TaximetroActivity taximetro = taximetro(carrera);
        // The taximeter is closed and its timer must be cancelled.
        close(taximetro);
        assertStopped(taximetro);

        MapaActivity mapa = availableDriver();
        fix(4.6200, -74.0800);
        // The driver logs out from the menu while the map is open, and then the map is closed and
        // given a tick before its timer is checked.
        click(open(MenuActivity.class), R.id.btnCerrarSesion);
        close(mapa);
        tick(mapa);
        assertStopped(mapa);
    }

    /**
     * Presses the details button on the map and follows the started intent into the
     * DetalleActivity it opens.
     */
    private DetalleActivity details(MapaActivity mapa) {
        click(mapa, R.id.btnDetalles);
        return follow(mapa, DetalleActivity.class);
    }

    @Test
    public void detailsShowTheRideItsClientAndTheMarkers() throws Exception {
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        DetalleActivity detalle = details(availableDriver());
        assertEquals("Carrera 7 # 24-89", text(detalle, R.id.txtOrigen));
        assertEquals("Calle 80 # 30-20", text(detalle, R.id.txtDestino));
        assertEquals(carrera.cliente.firstName + " " + carrera.cliente.lastName, text(detalle, R.id.txtCliente));
        // The client's photo must load into the image view.
        assertNotNull(((ImageView) detalle.findViewById(R.id.imgFoto)).getDrawable());
        GoogleMap map = map(detalle);
        // The driver marker sits at the 4.6097 fix set by availableDriver.
        assertEquals(4.6097, marker(map, "Driver").getPosition().latitude, 1e-9);
        assertEquals(4.61, marker(map, "Origen").getPosition().latitude, 1e-9);
        // The destination marker matches the destination every request here uses, shown elsewhere
        // as Calle 80 # 30-20.
        assertEquals(-74.0936, marker(map, "Destino").getPosition().longitude, 1e-9);
    }

    @Test
    public void acceptingPutsTheDriverInTheRideUnlessAnotherTookIt() throws Exception {
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        requestRide(4.6300, -74.0700, "Calle 45 # 13-20");
        MapaActivity mapa = availableDriver();
        DetalleActivity detalle = details(mapa);
        click(detalle, R.id.btnAceptar);
        assertEquals(EstadoTaxista.EnCarrera, MiRutaApplication.estadoTaxista());
        // Acceptance moves the ride to Documentacion, not EnCurso; the ride only starts once its
        // code is entered on the taximeter.
        assertEquals(EstadoCarrera.Documentacion, estado(carrera));
        assertEquals(TaximetroActivity.class.getName(), shadowOf(detalle).getNextStartedActivity().getComponent().getClassName());

        // Back on the map, rejecting brings up the second waiting ride, whose details are then
        // opened.
        click(mapa, R.id.btnRechazar);
        DetalleActivity second = details(mapa);
        login(DRIVER2, DRIVER2_PWD);
        // The rival accepts the exact ride carried in the details screen's intent, so this
        // screen's offer is already taken.
        send(callback -> Carrera.aceptar(Carrera.parse(second.getIntent().getStringExtra("carrera")).carreraId, callback));
        login(DRIVER, DRIVER_PWD);
        click(second, R.id.btnAceptar);
        // Accepting a ride that is already taken shows a dialog mentioning tomada, and no
        // taximeter is started.
        assertTrue(dialogMessage(), dialogMessage().contains("tomada"));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    /** The driver's accepted ride on the taximeter, with a fix taken at the origin. */
    private TaximetroActivity taximetro(Carrera carrera) {
        login(DRIVER, DRIVER_PWD);
        // Accepts the ride through the library, then opens the taximeter with the same "carrera"
        // string extra that the map sends.
        send(callback -> Carrera.aceptar(carrera.carreraId, callback));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaximetroActivity.class).putExtra("carrera", carrera.toString());
        TaximetroActivity taximetro = open(TaximetroActivity.class, intent);
        // The fix is taken after the screen opens, at the ride's origin coordinates.
        fix(4.6100, -74.0820);
        return taximetro;
    }

    /**
     * Types the code into the newest alert dialog, whose custom view must be the EditText, and
     * confirms it with ok.
     */
    private void enterCode(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        ok();
    }

    private TaximetroActivity startedRide(Carrera carrera) {
        TaximetroActivity taximetro = taximetro(carrera);
        click(taximetro, R.id.btnIniciar);
        // The ride's start code is its id as a decimal string.
        enterCode(String.valueOf(carrera.carreraId));
        return taximetro;
    }

    @Test
    public void iniciarShowsForAWaitingRideAndStartsOnlyWithItsCode() {
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        TaximetroActivity taximetro = taximetro(carrera);
        assertEquals(View.VISIBLE, taximetro.findViewById(R.id.btnIniciar).getVisibility());
        assertEquals("Origen: Carrera 7 # 24-89", text(taximetro, R.id.lblDireccion));
        click(taximetro, R.id.btnIniciar);
        // id + 1 is never the ride's id, so this code is refused.
        enterCode(String.valueOf(carrera.carreraId + 1));
        assertEquals("No es un código válido, intente nuevamente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A refused code leaves the ride in Documentacion.
        assertEquals(EstadoCarrera.Documentacion, estado(carrera));
        // The retry is typed into the newest dialog, which is the one titled with the error, so
        // that dialog takes the second attempt.
        enterCode(String.valueOf(carrera.carreraId));
        assertEquals(EstadoCarrera.EnCurso, estado(carrera));
        assertEquals(View.GONE, taximetro.findViewById(R.id.btnIniciar).getVisibility());
        assertEquals(View.VISIBLE, taximetro.findViewById(R.id.btnFinalizar).getVisibility());
        // Once started, the address label switches from the origin to the destination.
        assertEquals("Destino: Calle 80 # 30-20", text(taximetro, R.id.lblDireccion));
    }

    @Test
    public void aFailedStateCheckIsTriedAgainAtTheNextTick() throws Exception {
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        TaximetroActivity taximetro = taximetro(carrera);
        moveAccountAway();
        // This state check is refused while the account is moved away.
        poll(taximetro);
        login(DRIVER, DRIVER_PWD);
        // The ride is started through the library, not through the screen, so only the screen's
        // next successful check can reveal it.
        send(callback -> Carrera.iniciar(carrera.carreraId, callback));
        poll(taximetro);
        assertEquals(View.VISIBLE, taximetro.findViewById(R.id.btnFinalizar).getVisibility());
    }

    @Test
    public void meterChargesTimeAndDistanceOfTheRunningRideOnly() {
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        login(DRIVER, DRIVER_PWD);
        // The rate is read for TipoVehiculo.Wagon, so the test expects the driver's vehicle to use
        // that rate.
        Tarifa tarifa = fetch(callback -> Tarifa.get(TipoVehiculo.Wagon, callback));
        TaximetroActivity taximetro = taximetro(carrera);
        // Moving from the 4.61 fix to 4.62 before starting must not be charged; only the 4.62 to
        // 4.63 leg after the start counts.
        Location origin = fix(4.6200, -74.0820);
        click(taximetro, R.id.btnIniciar);
        enterCode(String.valueOf(carrera.carreraId));
        float meters = origin.distanceTo(fix(4.6300, -74.0820));
        // Advancing the clock by 125 s shows 00:02:05 on the chronometer, which begins with
        // 00:02:0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125));
        assertTrue(text(taximetro, R.id.crTiempo), text(taximetro, R.id.crTiempo).startsWith("00:02:0"));
        assertEquals(String.format("%.2f Km", meters / 1000), text(taximetro, R.id.txtDistancia));
        // The fare charges whole minutes: 125 s gives 2, plus the minimum, plus about 1.11 km,
        // which is 0.01 degree of latitude, times the kilometre rate. Both sides use String.format
        // in the default locale, so the decimal separator always matches.
        double valor = tarifa.minima + 2 * tarifa.minuto + meters / 1000 * tarifa.kilometro;
        assertEquals(String.format("$%.2f", valor), text(taximetro, R.id.txtValor));
    }

    @Test
    public void finishingClosesTheRideWithAPendingPaymentAndReturnsToTheMap() {
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        TaximetroActivity taximetro = startedRide(carrera);
        fix(4.6200, -74.0820);
        // Sixty-one seconds are stored later as tiempo 1, and the 4.61 to 4.62 move gives more
        // than 1000 m of distance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        String shown = text(taximetro, R.id.txtValor);
        moveAccountAway();
        // Finishing with a refused session leaves the button visible and the driver not yet
        // Disponible, so the driver can retry.
        click(taximetro, R.id.btnFinalizar);
        assertEquals(View.VISIBLE, taximetro.findViewById(R.id.btnFinalizar).getVisibility());
        assertNotEquals(EstadoTaxista.Disponible, MiRutaApplication.estadoTaxista());
        login(DRIVER, DRIVER_PWD);
        click(taximetro, R.id.btnFinalizar);
        assertEquals(EstadoCarrera.Finalizada, estado(carrera));
        assertEquals(EstadoTaxista.Disponible, MiRutaApplication.estadoTaxista());
        assertEquals(View.VISIBLE, taximetro.findViewById(R.id.btnCerrar).getVisibility());
        Pago[] pendientes = fetch(callback -> Pago.lista(EstadoPago.Causado, 1, 10, callback));
        assertEquals(1, pendientes.length);
        assertEquals(carrera.carreraId, pendientes[0].carrera.carreraId);
        assertEquals(1, pendientes[0].carrera.tiempo);
        assertTrue(pendientes[0].carrera.distancia > 1000);
        // The stored payment value, formatted the same way, equals the fare that was shown before
        // finishing.
        assertEquals(shown, String.format("$%.2f", pendientes[0].valor));
        click(taximetro, R.id.btnCerrar);
        assertEquals(MapaActivity.class.getName(), shadowOf(taximetro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pdfIsDownloadedForAViewerOrToldMissing() throws Exception {
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        TaximetroActivity taximetro = taximetro(carrera);
        click(taximetro, R.id.btnPdf);
        Intent view = shadowOf(taximetro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer intent's data is a path to a local file named after the ride id.
        File pdf = new File(view.getData().getPath());
        assertEquals(carrera.carreraId + ".pdf", pdf.getName());
        // ISO-8859-1 maps each byte to one char, so the first four chars are the first four bytes
        // of the file, the PDF header.
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").substring(0, 4));

        // With activity checking on, Robolectric makes startActivity fail when no activity
        // resolves the intent, and nothing here handles PDF viewing, so the screen must fall back
        // to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(taximetro, R.id.btnPdf);
        assertEquals("No hay aplicaciones para visualizar archivos PDF", ShadowToast.getTextOfLatestToast());
    }
}
