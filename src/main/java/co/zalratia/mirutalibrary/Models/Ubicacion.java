/*
 * Represents a point with latitude, longitude and address text, built either from the server's
 * JSON or from a geocoding reply. The find overloads build a geocoding URL from a configured base
 * and pass it to findUrl. findUrl runs the request, parses the results through parseGoogle and,
 * when an origin is given, sorts the points nearest first before calling back. getLocation lazily
 * wraps the coordinates in an android Location for those distances.
 */
package co.zalratia.mirutalibrary.Models;

import android.location.Location;

import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.R;
import co.zalratia.mirutalibrary.Net.CommunicationUtility;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ubicacion {
    public double latitud;
    public double longitud;
    public String direccion;

    /**
     * Cache filled on the first getLocation call and never refreshed, so later changes to latitud
     * or longitud don't reach it.
     */
    private Location _location;

    //region Constructor
    private JSONObject _data;
    public Ubicacion(JSONObject data){
        try {
            latitud = data.isNull("latitud")? 0d : data.getDouble("latitud");
            longitud = data.isNull("longitud")? 0d : data.getDouble("longitud");
            direccion = data.isNull("direccion")?"":data.getString("direccion");
            _data = data;
        } catch(Exception ex){
        }
    }

    /**
     * Used by parseGoogle; fields start at 0, 0 and null, and _data stays null.
     */
    public Ubicacion(){
    }
    //endregion

    //region Private Methods
    private static Ubicacion[] parseGoogle(JSONObject data) throws JSONException {
        // A reply without a results array throws here, and findUrl's catch reports it as a
        // failure.
        JSONArray results = data.getJSONArray("results");
        Ubicacion[] result = new Ubicacion[results.length()];
        for(int i=0;i<results.length();i++){
            try {
                // An element missing geometry, location, lat, lng or formatted_address is skipped
                // by the catch, leaving a null slot at its index.
                JSONObject current = results.getJSONObject(i);
                JSONObject coordinate = current.getJSONObject("geometry").getJSONObject("location");
                Ubicacion ubicacion = new Ubicacion();
                ubicacion.latitud = coordinate.getDouble("lat");
                ubicacion.longitud = coordinate.getDouble("lng");
                ubicacion.direccion = current.getString("formatted_address");
                result[i] = ubicacion;
            } catch (Exception ex){}
        }
        return result;
    }
    //endregion

    //region Public Methods
    public static void find(String address,final Ubicacion origin,final IDataCallback<Ubicacion[]> callback){
        // If encoding fails, the address is sent unencoded.
        try {
            address = URLEncoder.encode(address, "utf-8");
        } catch (Exception ex){
        }
        findUrl(String.format("%s?address=%s&sensor=false",MiRutaApplication.getContext().getString(R.string.geocode_url),address),origin,callback);
    }

    public static void find(double latitud, double longitud,final IDataCallback<Ubicacion[]> callback){
        // Passes the coordinates as the address query, formatted with Double.toString, so 4.6 and
        // -74.08 give address=4.6,-74.08; with no origin the results keep the service's order.
        findUrl(String.format("%s?address=%s,%s&sensor=false",MiRutaApplication.getContext().getString(R.string.geocode_url),latitud,longitud),null,callback);
    }

    private static void findUrl(String url, final Ubicacion origin, final IDataCallback<Ubicacion[]> callback){
        CommunicationUtility comm = new CommunicationUtility(){
            @Override
            protected void onPostExecute(ServerResponse serverResponse) {
                super.onPostExecute(serverResponse);
                // jsonResponse is the raw reply. Geocoding replies lack the success envelope, so a
                // fresh ServerResponse marked successful is passed on instead of the parsed one.
                if(jsonResponse!=null){
                    ServerResponse sr = new ServerResponse();
                    sr.success = true;
                    try {
                        final Ubicacion[] result = parseGoogle(jsonResponse);
                        if(origin!=null){
                            final Location zero = new Location("Origin");
                            zero.setLatitude(origin.latitud);
                            zero.setLongitude(origin.longitud);
                            // Ascending by straight-line distance in metres from origin, so the
                            // nearest match comes first; an exception here, including one from a
                            // null slot, ends in the catch below.
                            Arrays.sort(result, new Comparator<Ubicacion>(){
                                @Override
                                public int compare(Ubicacion lhs, Ubicacion rhs) {
                                    Float d1 = zero.distanceTo(lhs.getLocation());
                                    Float d2 = zero.distanceTo(rhs.getLocation());
                                    return d1.compareTo(d2);
                                }
                            });
                        }

                        callback.onFinish(sr,result);
                    }catch (Exception ex){
                        // Any parse or sort failure reports the original response with no results.
                        callback.onFinish(serverResponse, null);
                    }
                }else{
                    callback.onFinish(serverResponse, null);
                }
            }
        };
        comm.execute(url);
    }
    //endregion

    //region Property
    public Location getLocation(){
        if(_location==null){
            // The provider name is just the coordinates as text, such as "4.6,-74.08".
            _location = new Location(String.format("%s,%s",latitud,longitud));
            _location.setLatitude(latitud);
            _location.setLongitude(longitud);
        }
        return _location;
    }
    //endregion

    //region Overrides
    @Override
    public String toString(){
        // A point from geocoding or the no-argument constructor has no _data: its fields are
        // written with the keys the JSON constructor reads.
        if(_data==null){
            try {
                return new JSONObject().put("latitud",latitud).put("longitud",longitud).put("direccion",direccion).toString();
            } catch (JSONException ex){
            }
        }
        return _data.toString();
    }
    //endregion

}
