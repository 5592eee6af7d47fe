package co.zalratia.mirutadriver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.AccountStatus;
import co.zalratia.mirutalibrary.Models.TipoDoc;
import co.zalratia.mirutalibrary.Models.TipoVehiculo;
import co.zalratia.mirutalibrary.Models.Usuario;
import co.zalratia.mirutalibrary.Models.Vehiculo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Start, log in, device change, password recovery, sign-up and the vehicle. */
public class LoginTest extends AppTestBase {

    private LoginActivity loginAs(String email, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.txtEmail, email);
        type(login, R.id.txtPwd, password);
        click(login, R.id.btnLogin);
        return login;
    }

    @Test
    public void launcherOpensLoginScreenWithItsLinks() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = open(LoginActivity.class, launch);
        assertEquals(View.VISIBLE, login.findViewById(R.id.txtEmail).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.txtPwd).getVisibility());
        click(login, R.id.btnDispositivo);
        assertEquals(DispositivoActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        click(login, R.id.btnForgot);
        assertEquals(RecuperarActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        click(login, R.id.btnRegistro);
        assertEquals(RegistroActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRefusesEmptyFieldsServerRefusalsAndClients() {
        loginAs("", "x");
        assertTrue(dialogMessage(), dialogMessage().contains("E-mail"));
        assertFalse(dialogMessage().contains("Contraseña"));

        loginAs(DRIVER, "equivocada");
        String shown = dialogMessage();
        Usuario refused = fetch(callback -> Usuario.login(DRIVER, "equivocada", callback));
        assertNull(refused);
        assertEquals(lastResponse.message, shown);

        LoginActivity login = loginAs(CLIENT, CLIENT_PWD);
        assertTrue(dialogMessage(), dialogMessage().contains("no es tipo Driver"));
        assertNull(MiRutaApplication.loggedUser());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void driverLoginIsSavedAndOpensTheMap() {
        LoginActivity login = loginAs(DRIVER, DRIVER_PWD);
        Usuario saved = MiRutaApplication.loggedUser();
        assertEquals(DRIVER, saved.email);
        assertFalse(saved.token.isEmpty());
        assertEquals(TipoVehiculo.Wagon, saved.vehiculo.tipo);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MapaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void accountOnAnotherDeviceLogsInOnceMovedHere() {
        loginAs(MOVED, MOVED_PWD);
        assertTrue(dialogMessage(), dialogMessage().contains("dispositivo"));
        assertNull(MiRutaApplication.loggedUser());

        DispositivoActivity dispositivo = open(DispositivoActivity.class);
        type(dispositivo, R.id.txtEmail, MOVED);
        type(dispositivo, R.id.txtPwd, "equivocada");
        click(dispositivo, R.id.btnDispositivo);
        assertFalse(dialogMessage().contains("exitosamente"));
        type(dispositivo, R.id.txtPwd, MOVED_PWD);
        click(dispositivo, R.id.btnDispositivo);
        assertTrue(dialogMessage(), dialogMessage().contains("cambiado exitosamente"));
        ok();
        assertTrue(dispositivo.isFinishing());

        loginAs(MOVED, MOVED_PWD);
        assertEquals(MOVED, MiRutaApplication.loggedUser().email);
    }

    @Test
    public void passwordRecoveryConfirmsKnownMailsOnly() {
        RecuperarActivity recuperar = open(RecuperarActivity.class);
        type(recuperar, R.id.txtEmail, "nadie@example.com");
        click(recuperar, R.id.btnRecuperar);
        assertFalse(dialogMessage().contains("Se envió"));
        type(recuperar, R.id.txtEmail, DRIVER);
        click(recuperar, R.id.btnRecuperar);
        assertEquals("Se envió un correo electrónico con los datos para recuperar contraseña.", dialogMessage());
    }

    private static final int[] REGISTRO = { R.id.txtNombres, R.id.txtApellidos, R.id.txtDocumento, R.id.txtEmail,
            R.id.txtTelefono, R.id.txtPwd, R.id.txtLicencia };

    /** The device's media provider, which files a camera's output before the camera app runs. */
    public static class MediaProvider extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void signUpUploadsThePhotoStoresTheDriverAndAsksForTheVehicle() throws Exception {
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaProvider.class).create(media);
        RegistroActivity registro = open(RegistroActivity.class);
        String[] values = { "Ana", "Rojas", "52123456", DRIVER, "3001234567", "clave1", "LC-998" };
        for (int i = 0; i < REGISTRO.length; i++) type(registro, REGISTRO[i], values[i]);
        ((Spinner) registro.findViewById(R.id.spTipoDoc)).setSelection(2);
        click(registro, R.id.btnRegistro);
        assertNull(MiRutaApplication.loggedUser());
        String usedMail = dialogMessage();

        click(registro, R.id.btnFoto);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(registro).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(registro).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView foto = registro.findViewById(R.id.imgFoto);
        assertTrue(((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth() < 400);

        type(registro, R.id.txtEmail, "ana@example.com");
        click(registro, R.id.btnRegistro);
        Usuario saved = MiRutaApplication.loggedUser();
        assertNotNull(usedMail, saved);
        assertEquals("ana@example.com", saved.email);
        assertEquals(TipoDoc.CE, saved.tipoDoc);
        assertEquals(AccountStatus.Inactive, saved.accountStatus);
        assertFalse(saved.fileId.isEmpty());
        assertNotNull(saved.imageUrl, ImageIO.read(new java.net.URL(saved.imageUrl)));
        assertEquals(RegVehiculoActivity.class.getName(), shadowOf(registro).getNextStartedActivity().getComponent().getClassName());
    }

    private static final int[] VEHICULO = { R.id.txtPlaca, R.id.txtMarca, R.id.txtModelo, R.id.txtTPropiedad,
            R.id.txtTOperacion, R.id.txtSoat, R.id.txtSContractual, R.id.txtSExtracontractual, R.id.txtPersonas };

    @Test
    public void vehicleRegistrationShapesDatesAndOpensTheMap() {
        login(DRIVER2, DRIVER2_PWD);
        RegVehiculoActivity vehiculo = open(RegVehiculoActivity.class);
        String[] values = { "XYZ987", "Renault", "2022", "TP-55", "31122027", "1a2b0c3d20301", "01012028", "01012028", "8" };
        for (int i = 0; i < VEHICULO.length; i++) type(vehiculo, VEHICULO[i], values[i]);
        assertEquals("31/12/2027", text(vehiculo, R.id.txtTOperacion));
        assertEquals("12/03/2030", text(vehiculo, R.id.txtSoat));
        ((Spinner) vehiculo.findViewById(R.id.spTipoV)).setSelection(2);
        click(vehiculo, R.id.btnRegistro);
        assertEquals(MapaActivity.class.getName(), shadowOf(vehiculo).getNextStartedActivity().getComponent().getClassName());

        Vehiculo stored = fetch(callback -> Vehiculo.getDatos(MiRutaApplication.loggedUser().userGuid, callback));
        assertEquals("XYZ987", stored.placa);
        assertEquals(TipoVehiculo.Van, stored.tipo);
        assertEquals("31/12/2027", stored.tOperacion);
        assertEquals(8, stored.pasajeros);
        String partly = "{\"placa\":\"XYZ987\",\"pasajeros\":\"ocho\"}";
        assertEquals(partly, Vehiculo.parse(partly).toString());
    }
}
