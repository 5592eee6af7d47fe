/*
 * Application subclass that holds process-wide context and keeps small pieces of app state in a
 * private SharedPreferences file named after the package: the logged-in user as JSON, the driver's
 * status, a list of rejected trip ids and whether terms were accepted. All these accessors are
 * static and read or write through getSavedString and saveString, which need onCreate to have set
 * the context and app name first. It also offers a GPS check that prompts the user to open
 * location settings.
 */
package co.zalratia.mirutalibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;

import co.zalratia.mirutalibrary.Models.EstadoTaxista;
import co.zalratia.mirutalibrary.Models.Usuario;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiRutaApplication extends Application {

    static private Context _context;
    static private String _androidId;
    static private String _appName;

    static public Context getContext() { return _context; }
    static public String getAndroidId() { return _androidId; }
    static public String getAppName() { return _appName; }

    static final private String USER = "USER";
    /**
     * Rebuilds the user from the stored JSON; returns null when nothing is saved or the text no
     * longer parses.
     */
    static public Usuario loggedUser() {
        JSONObject stored = getSavedJSON(USER, null);
        return stored != null ? new Usuario(stored) : null;
    }
    static public void loggedUser(Usuario usuario) {
        // Stores the user's toString text, which loggedUser later parses as JSON; passing null
        // stores null, which SharedPreferences treats as removing the key.
        saveString(USER, usuario == null ? null : usuario.toString());
    }

    static private JSONObject getSavedJSON(String propertyName, JSONObject defaultValue) {
        String stored = getSavedString(propertyName, null);
        if (stored != null) {
            try {
                return new JSONObject(stored);
            } catch (Exception ex) {}
        }
        return defaultValue;
    }

    static private String getSavedString(String propertyName, String defaultValue){
        SharedPreferences sharedPref = _context.getSharedPreferences(
                _appName + ".PREFERENCES", Context.MODE_PRIVATE);
        return sharedPref.getString(propertyName, defaultValue);
    }
    static private void saveString(String propertyName, String value) {
        SharedPreferences sharedPref = _context.getSharedPreferences(
                _appName + ".PREFERENCES", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(propertyName, value);
        editor.commit();
    }

    static public boolean checkGPS(final Activity activity, DialogInterface.OnClickListener action) {
        LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
        // Returns true only when both the GPS and the network providers are enabled; otherwise
        // shows a dialog and returns false at once, without waiting for the user.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { return true; }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("El GPS no está activo");
        builder.setMessage("Por favor habilite los servicios de localización y GPS para el correcto funcionamiento de la aplicación");
        builder.setPositiveButton("Habilitar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(settingsIntent);
            }
        });
        // The Continuar button appears only when a callback is supplied, letting the caller go on
        // without location.
        if (action != null) {
            builder.setNegativeButton("Continuar", action);
        }
        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        return false;
    }

    static private final String ESTADOTAXISTA = "ESTADOTAXISTA";
    /**
     * Falls back to NoDisponible when nothing is saved. A saved value that is not an integer makes
     * parseInt throw, so getSendValue must yield integer text.
     */
    static public EstadoTaxista estadoTaxista() { return EstadoTaxista.find(Integer.parseInt(getSavedString(ESTADOTAXISTA, EstadoTaxista.NoDisponible.getSendValue()))); }
    static public void estadoTaxista(EstadoTaxista estado) { saveString(ESTADOTAXISTA, estado.getSendValue()); }

    static final private String RECHAZOS = "RECHAZOS";
    /**
     * Appends the trip id only if absent, so repeated rejections keep one entry; for example,
     * saved [3,7] plus 9 becomes [3,7,9], while adding 7 changes nothing.
     */
    static public void addRechazo(int carreraId) {
        if (!inRechazos(carreraId)) {
            JSONArray rechazos = rechazadas();
            rechazos.put(carreraId);
            rechazadas(rechazos);
        }
    }
    static public boolean inRechazos(int carreraId) {
        JSONArray rechazos = rechazadas();
        for(int i = 0; i < rechazos.length(); i++) {
            try {
                // Entries that are not integers throw and are skipped rather than ending the
                // search.
                if (rechazos.getInt(i) == carreraId) {
                    return true;
                }
            } catch (Exception ex) { }
        }
        return false;
    }
    static private void rechazadas(JSONArray array) { saveString(RECHAZOS, array.toString()); }
    static private JSONArray rechazadas() {
        String saved = getSavedString(RECHAZOS, null);
        if (saved != null) {
            try {
                return new JSONArray(saved);
            } catch (Exception ex) {}
        }
        // Missing or unparsable text yields an empty array, so the next addRechazo overwrites it
        // with a fresh list.
        return new JSONArray();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Statics are set here, before any activity runs, since every preference helper depends on
        // _context and _appName.
        _context = getApplicationContext();
        _androidId = Settings.Secure.getString(MiRutaApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        _appName = _context.getPackageName();
    }

    static final private String TERMINOS = "TERMINOS";
    /**
     * Only the exact text true counts as accepted; nothing saved yields the default false.
     */
    static public boolean terminos() { String s = getSavedString(TERMINOS, "false"); return s == null ? false : s.equals("true"); }
    static public void terminos(boolean aceptados) { saveString(TERMINOS,String.valueOf(aceptados)); }
}
