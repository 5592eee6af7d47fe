/*
 * Drives the driver's menu and the screens it opens: payments, password change, the driver's own
 * data form and logout. Screens are opened through inherited helpers after a login, and each
 * result is checked three ways: the next started intent, the dialog text, and the data read back
 * from the server as the same user.
 */
package co.zalratia.mirutadriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.Carrera;
import co.zalratia.mirutalibrary.Models.EstadoTaxista;
import co.zalratia.mirutalibrary.Models.Pago;
import co.zalratia.mirutalibrary.Models.TipoDoc;
import co.zalratia.mirutalibrary.Models.Usuario;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.NumberFormat;

/** The menu, payments, password change, the driver's own data and logout. */
public class MenuTest extends AppTestBase {

    /**
     * Pops the next started intent from the activity, so each call consumes one start; two calls
     * in a row check two separate starts.
     */
    private static String started(android.app.Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void backMenuKeyAndMenuButtonOpenTheMenuWhichOpensEachScreen() {
        login(DRIVER, DRIVER_PWD);
        MapaActivity mapa = open(MapaActivity.class);
        mapa.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MenuActivity.class.getName(), started(mapa));
        // The back key and the menu key each open the menu, and the button opens it a third time.
        mapa.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(MenuActivity.class.getName(), started(mapa));
        click(mapa, R.id.btnMenu);
        MenuActivity menu = follow(mapa, MenuActivity.class);
        click(menu, R.id.btnPagos);
        assertEquals(PagosActivity.class.getName(), started(menu));
        click(menu, R.id.btnPassword);
        assertEquals(PasswordActivity.class.getName(), started(menu));
        click(menu, R.id.btnDatos);
        assertEquals(RegistroActivity.class.getName(), started(menu));
    }

    @Test
    public void paymentsListTheFinishedRideUnderItsState() throws Exception {
        Carrera carrera = requestRide(4.6100, -74.0820, "Carrera 7 # 24-89");
        login(DRIVER, DRIVER_PWD);
        // The ride is accepted, started and finished through the library, with a value of 12500.0,
        // so one payment exists before the screen opens.
        send(callback -> Carrera.aceptar(carrera.carreraId, callback));
        send(callback -> Carrera.iniciar(carrera.carreraId, callback));
        send(callback -> Carrera.finalizar(carrera.carreraId, 3200, 12, 12500.0, callback));
        PagosActivity pagos = open(PagosActivity.class);
        ListView list = pagos.findViewById(R.id.lvwPagos);
        assertEquals(1, list.getAdapter().getCount());
        // Builds the first row through the adapter directly, with no recycled view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Cliente:", text(row, R.id.lblContraparte));
        assertEquals(carrera.cliente.firstName + " " + carrera.cliente.lastName, text(row, R.id.txtContraparte));
        assertEquals("Carrera 7 # 24-89", text(row, R.id.txtOrigen));
        assertEquals("Calle 80 # 30-20", text(row, R.id.txtDestino));
        // The value uses the default locale's currency format, so the expected text is built the
        // same way.
        assertEquals(NumberFormat.getCurrencyInstance().format(12500.0), text(row, R.id.txtValor));
        assertFalse(text(row, R.id.txtFecha).isEmpty());

        ((Spinner) pagos.findViewById(R.id.spnEstado)).setSelection(1);
        settle();
        assertEquals(0, list.getAdapter().getCount());

        // A payment whose valor is not a number parses to a null entry instead of throwing.
        assertNull(Pago.parse(new JSONArray("[{\"pagoId\":1,\"valor\":\"mucho\"}]"))[0]);
    }

    @Test
    public void closingPaymentsWhileTheyLoadLeavesNoDialog() {
        login(DRIVER, DRIVER_PWD);
        ActivityController<PagosActivity> pagos = Robolectric.buildActivity(PagosActivity.class).setup();
        // Idling the main looper lets the loading dialog show before the screen is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Destroying the screen mid-load must dismiss its dialog; settle then lets the pending
        // load finish with no screen left.
        pagos.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        settle();
    }

    /**
     * Reads the text of a TextView found inside a list row rather than an activity.
     */
    private static String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void passwordChangeChecksTheRepeatAndTheCurrentPassword() {
        login(DRIVER, DRIVER_PWD);
        PasswordActivity password = open(PasswordActivity.class);
        type(password, R.id.txtCurrent, DRIVER_PWD);
        type(password, R.id.txtNew, "nueva123");
        type(password, R.id.txtRepetir, "nueva124");
        click(password, R.id.btnPwd);
        // The mismatch between the new password and its repeat is reported with this exact
        // message.
        assertEquals("Las contraseñas no coinciden", dialogMessage());
        type(password, R.id.txtCurrent, "equivocada");
        type(password, R.id.txtRepetir, "nueva123");
        click(password, R.id.btnPwd);
        // A wrong current password must not produce the success message; the exact error text is
        // not checked.
        assertNotEquals("Su contraseña ha cambiado", dialogMessage());
        type(password, R.id.txtCurrent, DRIVER_PWD);
        click(password, R.id.btnPwd);
        assertEquals("Su contraseña ha cambiado", dialogMessage());
        // The new password works for a fresh login.
        assertEquals(DRIVER, login(DRIVER, "nueva123").email);
    }

    @Test
    public void myDataShowsTheUserAndSendsTheChanges() {
        Usuario driver = login(DRIVER, DRIVER_PWD);
        // This driver is expected to be stored with CE, so the spinner check below shows the form
        // restoring it rather than showing a default.
        assertEquals(TipoDoc.CE, driver.tipoDoc);
        RegistroActivity datos = open(RegistroActivity.class);
        assertEquals(driver.firstName, text(datos, R.id.txtNombres));
        assertEquals(DRIVER, text(datos, R.id.txtEmail));
        // The password field is hidden when the form edits an existing user.
        assertEquals(View.GONE, datos.findViewById(R.id.txtPwd).getVisibility());
        type(datos, R.id.txtTelefono, "3209998877");
        click(datos, R.id.btnRegistro);
        assertEquals("Se actualizaron los datos correctamente.", dialogMessage());
        ok();

        datos = open(RegistroActivity.class);
        assertEquals(TipoDoc.CE, ((Spinner) datos.findViewById(R.id.spTipoDoc)).getSelectedItem());
        assertEquals("3209998877", text(datos, R.id.txtTelefono));
        type(datos, R.id.txtApellidos, "Rodríguez Peña");
        click(datos, R.id.btnRegistro);
        Usuario onServer = fetch(callback -> Usuario.getDatos(driver.userGuid, callback));
        assertEquals(TipoDoc.CE, onServer.tipoDoc);
        assertEquals("3209998877", onServer.phones);
        assertEquals("Rodríguez Peña", onServer.lastName);
        // Saving the data keeps the same session token.
        assertEquals(driver.token, MiRutaApplication.loggedUser().token);
    }

    @Test
    public void logoutDisconnectsClearsTheUserAndShowsLogin() {
        Usuario driver = login(DRIVER, DRIVER_PWD);
        MenuActivity menu = open(MenuActivity.class);
        click(menu, R.id.btnCerrarSesion);
        assertNull(MiRutaApplication.loggedUser());
        assertEquals(EstadoTaxista.Desconectado, MiRutaApplication.estadoTaxista());
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the login screen replace the whole task, so back cannot
        // return to the menu.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // A fresh login is needed to read the server, which must now list the driver as
        // Desconectado.
        login(DRIVER, DRIVER_PWD);
        Usuario onServer = fetch(callback -> Usuario.getDatos(driver.userGuid, callback));
        assertEquals(EstadoTaxista.Desconectado, onServer.estadoTaxista);
    }
}
