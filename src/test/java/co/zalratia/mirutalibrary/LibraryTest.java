/*
 * Calls the shared library's model classes and MiRutaApplication helpers directly, mostly as the
 * client, covering ride requests and cancelling, favourites, ratings, card status, the driver's
 * position, token checks, geocoding and local device state. Each call runs as whoever is logged
 * in, so tests switch between CLIENT and DRIVER with login before calls that belong to one side.
 */
package co.zalratia.mirutalibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;

import co.zalratia.mirutadriver.AppTestBase;
import co.zalratia.mirutalibrary.Models.Carrera;
import co.zalratia.mirutalibrary.Models.Comentario;
import co.zalratia.mirutalibrary.Models.EstadoCarrera;
import co.zalratia.mirutalibrary.Models.EstadoTaxista;
import co.zalratia.mirutalibrary.Models.PaymentInfoStatus;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Models.Ubicacion;
import co.zalratia.mirutalibrary.Models.Usuario;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** The shared library's calls for its other caller, the client app. */
public class LibraryTest extends AppTestBase {

    /**
     * Logs in as the driver only to learn its userGuid, then leaves the client logged in for
     * client-side calls.
     */
    private Usuario driver() {
        Usuario driver = login(DRIVER, DRIVER_PWD);
        login(CLIENT, CLIENT_PWD);
        return driver;
    }

    /**
     * Fetches available rides around the same point MapTest's driver is fixed at.
     */
    private Carrera[] offers() {
        return fetch(callback -> Carrera.getDisponibles(at(4.6097, -74.0817, ""), 5, callback));
    }

    @Test
    public void requestedRideIsOfferedToDriversUntilCancelled() {
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        assertEquals(EstadoCarrera.EnEspera, carrera.estado);
        assertEquals(CLIENT, carrera.cliente.email);
        login(DRIVER, DRIVER_PWD);
        assertEquals(carrera.carreraId, offers()[0].carreraId);
        login(CLIENT, CLIENT_PWD);
        // The client cancels its own ride, after which it is Cancelada and no longer offered.
        assertTrue(send(callback -> Carrera.cancelar(carrera.carreraId, callback)).success);
        EstadoCarrera estado = fetch(callback -> Carrera.getEstado(carrera.carreraId, callback));
        assertEquals(EstadoCarrera.Cancelada, estado);
        login(DRIVER, DRIVER_PWD);
        assertEquals(0, offers().length);
    }

    @Test
    public void favouriteDriversAreAddedListedAndRemoved() {
        Usuario driver = driver();
        assertTrue(send(callback -> Usuario.favoritosAgregar(driver.userGuid, callback)).success);
        Usuario[] favoritos = fetch(callback -> Usuario.favoritosLista(callback));
        assertEquals(1, favoritos.length);
        assertEquals(driver.userGuid, favoritos[0].userGuid);
        assertTrue(send(callback -> Usuario.favoritosRemover(driver.userGuid, callback)).success);
        favoritos = fetch(callback -> Usuario.favoritosLista(callback));
        assertEquals(0, favoritos.length);
    }

    @Test
    public void ratingsAverageIntoTheDriversDataAndListAsComments() {
        Usuario driver = driver();
        assertTrue(send(callback -> Comentario.calificar(driver.userGuid, 5, "Excelente", callback)).success);
        assertTrue(send(callback -> Comentario.calificar(driver.userGuid, 2, "Tarde", callback)).success);
        Usuario rated = fetch(callback -> Usuario.getDatos(driver.userGuid, callback));
        // Ratings of 5 and 2 average to 3.5 over 2 votes.
        assertEquals(3.5f, rated.calificacion, 1e-6);
        assertEquals(2, rated.votos);
        login(DRIVER, DRIVER_PWD);
        // The driver reads its own comments as the driver, asking for page 1.
        Comentario[] comentarios = fetch(callback -> Comentario.lista(1, callback));
        assertEquals(2, comentarios.length);
        assertEquals(CLIENT, comentarios[0].cliente.email);
    }

    private PaymentInfoStatus cardExpiring(Calendar expiry) {
        // Calendar.MONTH is zero-based, so month index 2 is written as 03, followed by a slash and
        // the four-digit year.
        String fecha = String.format("%02d/%d", expiry.get(Calendar.MONTH) + 1, expiry.get(Calendar.YEAR));
        assertTrue(send(callback -> Usuario.datosPago("4111111111111111", "Ana Cliente", fecha, "123", callback)).success);
        Usuario me = MiRutaApplication.loggedUser();
        Usuario datos = fetch(callback -> Usuario.getDatos(me.userGuid, callback));
        // The status is read back from the server's user data, not from the datosPago response.
        return datos.paymenInfoStatus;
    }

    @Test
    public void cardStatusFollowsItsExpiry() {
        login(CLIENT, CLIENT_PWD);
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, 2);
        assertEquals(PaymentInfoStatus.Active, cardExpiring(date));
        // Two years ahead minus three gives a date one year in the past, which must read as
        // Expired.
        date.add(Calendar.YEAR, -3);
        assertEquals(PaymentInfoStatus.Expired, cardExpiring(date));
    }

    @Test
    public void clientSeesTheDriversLastReportedPosition() {
        Usuario driver = login(DRIVER, DRIVER_PWD);
        // The driver reports a position with the Disponible state; the client then reads that same
        // position back.
        send(callback -> Usuario.reportarEstado(at(4.6482, -74.0610, "Calle 72"), EstadoTaxista.Disponible, callback));
        login(CLIENT, CLIENT_PWD);
        Ubicacion ubicacion = fetch(callback -> Usuario.ubicacionTaxista(driver.userGuid, callback));
        assertEquals(4.6482, ubicacion.latitud, 1e-9);
        assertEquals(-74.0610, ubicacion.longitud, 1e-9);
    }

    @Test
    public void userDataAndSessionCheckFollowTheToken() {
        Usuario first = login(CLIENT, CLIENT_PWD);
        Usuario datos = fetch(callback -> Usuario.getDatos(first.userGuid, callback));
        assertEquals(CLIENT, datos.email);
        assertTrue(send(Usuario::validateToken).success);
        // A second login issues a new token, and the first user's older token then fails
        // validation.
        login(CLIENT, CLIENT_PWD);
        MiRutaApplication.loggedUser(first);
        assertFalse(send(Usuario::validateToken).success);
        MiRutaApplication.loggedUser(null);
        // With no logged user, validateToken fails with no JSON at all.
        ServerResponse offline = send(Usuario::validateToken);
        assertFalse(offline.success);
        assertNull(offline.jSon);

        assertEquals("{}", new Usuario().toString());
        String partly = "{\"email\":\"ana@example.com\",\"votos\":\"muchos\"}";
        // Parsing keeps the fields as given, even a non-numeric votos, and toString reproduces the
        // input text exactly.
        assertEquals(partly, Usuario.parse(partly).toString());
    }

    @Test
    public void geocodingFindsAddressesNearestFirstAndByCoordinates() throws Exception {
        Ubicacion norte = at(4.70, -74.03, "");
        Ubicacion[] found = fetch(callback -> Ubicacion.find("Carrera 7", norte, callback));
        assertTrue(found.length >= 2);
        for (int i = 1; i < found.length; i++) {
            // Results come sorted by distance from the search point, nearest first, and each one
            // contains the query text.
            assertTrue(norte.getLocation().distanceTo(found[i - 1].getLocation()) <= norte.getLocation().distanceTo(found[i].getLocation()));
            assertTrue(found[i].direccion.contains("Carrera 7"));
        }
        // Reverse geocoding a point 0.0001 degree away from the nearest result returns the same
        // address first.
        Ubicacion[] back = fetch(callback -> Ubicacion.find(found[0].latitud + 0.0001, found[0].longitud, callback));
        assertEquals(found[0].direccion, back[0].direccion);
        // An Ubicacion survives a round trip through its JSON string.
        assertEquals(found[0].direccion, new Ubicacion(new JSONObject(found[0].toString())).direccion);
    }

    @Test
    public void deviceHelpersKeepStateAndAskForTheGps() {
        assertFalse(MiRutaApplication.terminos());
        MiRutaApplication.terminos(true);
        assertTrue(MiRutaApplication.terminos());
        assertEquals(EstadoTaxista.NoDisponible, MiRutaApplication.estadoTaxista());
        MiRutaApplication.estadoTaxista(EstadoTaxista.EnCarrera);
        assertEquals(EstadoTaxista.EnCarrera, MiRutaApplication.estadoTaxista());
        MiRutaApplication.addRechazo(7);
        // Adding the same rejection twice is accepted, and only that id reads as rejected.
        MiRutaApplication.addRechazo(7);
        assertTrue(MiRutaApplication.inRechazos(7));
        assertFalse(MiRutaApplication.inRechazos(8));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With both providers on, the check passes, and a null listener is enough because no
        // dialog is shown.
        assertTrue(MiRutaApplication.checkGPS(activity, null));
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the network provider off, the check fails and shows a dialog titled El GPS no está
        // activo, with Continuar on the negative button.
        assertFalse(MiRutaApplication.checkGPS(activity, (dialog, which) -> { }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("El GPS no está activo", shadowOf(dialog).getTitle());
        assertEquals("Continuar", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }
}
