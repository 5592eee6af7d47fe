package co.zalratia.mirutalibrary;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import co.zalratia.mirutalibrary.Location.GPSListener;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

/**
 * Base of every screen: the map of the layout's map fragment, the GPS listener that runs while the
 * screen is started, whether the screen is in front, the new-ride alarm and the form helpers.
 */
public class BaseActivity extends Activity {

    protected GoogleMap _map;
    protected GPSListener gpsListener;
    protected boolean _activityIsActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gpsListener = new GPSListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        gpsListener.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _activityIsActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        _activityIsActive = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        gpsListener.stop();
    }

    /**
     * Takes the map of the map fragment with that id, once.
     */
    protected void setUpMapIfNeeded(int fragmentId) {
        if (_map == null) {
            _map = ((MapFragment) getFragmentManager().findFragmentById(fragmentId)).getMap();
        }
    }

    /**
     * A notification with sound that opens the given intent.
     */
    protected void playAlarm(Intent intent, int icon, String title, String text) {
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
    }

    /**
     * The base handler of a menu button opens the options menu.
     */
    public void onMenu(View view) {
        openOptionsMenu();
    }

    /**
     * Decodes the photo at path scaled down by a power of two to about width x height.
     */
    protected Bitmap getScaledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Shapes the digits typed into the field into a date, dd/MM/yyyy.
     */
    protected void setDateWatcher(int editTextId) {
        ((EditText) findViewById(editTextId)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder date = new StringBuilder(digits.length() > 8 ? digits.substring(0, 8) : digits);
                if (date.length() > 4) date.insert(4, '/');
                if (date.length() > 2) date.insert(2, '/');
                if (!date.toString().equals(s.toString())) s.replace(0, s.length(), date);
            }
        });
    }
}
