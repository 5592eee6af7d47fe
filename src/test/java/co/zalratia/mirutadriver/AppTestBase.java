package co.zalratia.mirutadriver;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.Carrera;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.Models.Ubicacion;
import co.zalratia.mirutalibrary.Models.Usuario;
import co.zalratia.mirutalibrary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.function.Consumer;

import stubs.server.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server of stubs/server, started for each test
 * on the port of the app's server_url setting. AsyncTasks queue on an executor that settle() runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private StubServer server;
    protected ServerResponse lastResponse;
    private PausedExecutorService executor;
    private final Map<Activity, ActivityController<?>> opened = new HashMap<>();

    @Before
    public void startServer() {
        server = new StubServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
        server.start();
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void stopServer() throws Exception {
        for (Activity activity : opened.keySet()) cancelTimer(activity);
        executor.shutdownNow();
        server.stop();
    }

    /** Runs queued AsyncTasks and the main looper until both are quiet. */
    protected void settle() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (executor.runAll() == 0) return;
        }
    }

    /** The screens poll on a java.util.Timer, one pending at a time; none may outlive its test. */
    private static void cancelTimer(Activity activity) throws Exception {
        for (Field field : activity.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType() == Timer.class && field.get(activity) != null) {
                ((Timer) field.get(activity)).cancel();
                field.set(activity, null);
            }
        }
    }

    /** One 30 s tick of the screen's poll, as its timer would run it. */
    protected void poll(Activity activity) throws Exception {
        cancelTimer(activity);
        tick(activity);
    }

    /** Runs the tick that the screen's timer has posted. */
    protected void tick(Activity activity) throws Exception {
        Method doTimer = activity.getClass().getDeclaredMethod("doTimer");
        doTimer.setAccessible(true);
        doTimer.invoke(activity);
        settle();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.put(controller.get(), controller);
        // Robolectric keeps the window hidden from its views (so a Chronometer never ticks); a device shows it.
        Object root = controller.get().getWindow().getDecorView().getViewRootImpl();
        try {
            Method show = root.getClass().getDeclaredMethod("handleAppVisibility", boolean.class);
            show.setAccessible(true);
            show.invoke(root, true);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
        settle();
        return controller.get();
    }

    protected void pause(Activity activity) {
        opened.get(activity).pause();
    }

    protected void close(Activity activity) {
        opened.get(activity).pause().stop().destroy();
    }

    /** Hands the GPS a fix, as the device would. */
    protected static Location fix(double latitude, double longitude) {
        // The listener takes at most one fix a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Opens the activity that the given one started last, as the system would. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Presses OK on the dialog on show. */
    protected void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @SuppressWarnings("unchecked")
    protected <T> T fetch(Consumer<IDataCallback<T>> call) {
        final Object[] answer = new Object[2];
        call.accept((response, data) -> { answer[0] = response; answer[1] = data; });
        settle();
        assertNotNull("no answer", answer[0]);
        lastResponse = (ServerResponse) answer[0];
        return (T) answer[1];
    }

    protected ServerResponse send(Consumer<ICallback> call) {
        fetch(callback -> call.accept(response -> callback.onFinish(response, null)));
        return lastResponse;
    }

    /** Logs in through the library and keeps the user as the app does. */
    protected Usuario login(String email, String password) {
        Usuario user = fetch(callback -> Usuario.login(email, password, callback));
        assertNotNull(lastResponse.message, user);
        MiRutaApplication.loggedUser(user);
        return user;
    }

    protected static Ubicacion at(double latitud, double longitud, String direccion) {
        Ubicacion ubicacion = new Ubicacion();
        ubicacion.latitud = latitud;
        ubicacion.longitud = longitud;
        ubicacion.direccion = direccion;
        return ubicacion;
    }

    /** The seeded client asks for a ride from the given origin; the caller logs in next. */
    protected Carrera requestRide(double latitud, double longitud, String origen) {
        login(CLIENT, CLIENT_PWD);
        Carrera carrera = fetch(callback -> Carrera.solicitar(at(latitud, longitud, origen),
                at(4.6584, -74.0936, "Calle 80 # 30-20"), null, true, 2, null, callback));
        assertNotNull(lastResponse.message, carrera);
        return carrera;
    }

    protected static final String DRIVER = "driver@example.com", DRIVER_PWD = "secreto1";
    protected static final String DRIVER2 = "driver2@example.com", DRIVER2_PWD = "secreto2";
    protected static final String CLIENT = "client@example.com", CLIENT_PWD = "secreto3";
    protected static final String MOVED = "moved@example.com", MOVED_PWD = "secreto4";
}
