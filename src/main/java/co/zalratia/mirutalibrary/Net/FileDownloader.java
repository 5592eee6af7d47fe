package co.zalratia.mirutalibrary.Net;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * execute(url, name) saves the file under that name in the shared Downloads folder, where a viewer
 * can read it, and gives its Uri, or null when the download fails.
 */
public class FileDownloader extends AsyncTask<String, Void, Uri> {

    @Override
    protected Uri doInBackground(String... args) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(args[0]).openConnection();
            if (connection.getResponseCode() >= 400) return null;
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            folder.mkdirs();
            File file = new File(folder, args[1]);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            CommunicationUtility.copy(in, out);
            out.close();
            in.close();
            return Uri.fromFile(file);
        } catch (Exception ex) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
