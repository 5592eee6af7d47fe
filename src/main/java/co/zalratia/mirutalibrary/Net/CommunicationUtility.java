package co.zalratia.mirutalibrary.Net;

import android.os.AsyncTask;

import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Models.ServerResponse;
import co.zalratia.mirutalibrary.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the server: Parameters go as form fields to the URL given to execute, and the
 * answer is parsed into jsonResponse and handed to onPostExecute as a ServerResponse.
 */
public class CommunicationUtility extends AsyncTask<String, Void, ServerResponse> {

    public Map<String, String> Parameters = new HashMap<String, String>();
    protected JSONObject jsonResponse;

    /**
     * The server's base address is the server_url setting.
     */
    public static String GenerateUrl(String path) {
        return MiRutaApplication.getContext().getString(R.string.server_url) + path;
    }

    @Override
    protected ServerResponse doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : Parameters.entrySet()) {
                if (entry.getValue() == null) continue;
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Without parameters (the geocoder) the URL alone is fetched.
            if (!Parameters.isEmpty()) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            jsonResponse = new JSONObject(readAll(in));
            return new ServerResponse(jsonResponse);
        } catch (Exception ex) {
            ServerResponse response = new ServerResponse();
            response.message = "No fue posible comunicarse con el servidor, verifique la conexión a internet.";
            return response;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        copy(in, buffer);
        in.close();
        return buffer.toString("UTF-8");
    }

    static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
    }
}
