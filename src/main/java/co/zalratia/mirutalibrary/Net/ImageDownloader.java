package co.zalratia.mirutalibrary.Net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

/**
 * execute(url) gives the downloaded Bitmap, or null when it can't be had.
 */
public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            InputStream in = new URL(urls[0]).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception ex) {
            return null;
        }
    }
}
