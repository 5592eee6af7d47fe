/*
 * Holds a fare read from JSON, made of the kilometro, minima, minuto and recargo amounts plus a
 * vehicle type, and fetches the fare for a given vehicle type. get sends the logged-in user's
 * token, user GUID and device id with the type's code to /Services/GetTarifa, and on success
 * builds a Tarifa from the reply's data object.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Net.CommunicationUtility;

import org.json.JSONObject;

public class Tarifa {
    public int tarifaId;
    public double kilometro;
    public double minima;
    public double minuto;
    public double recargo;
    public TipoVehiculo tipoVehiculo;

    //region Constructor
    private JSONObject _data;
    public Tarifa(JSONObject data){
        try {
            tarifaId = data.isNull("tarifaId")? 0 : data.getInt("tarifaId");
            kilometro = data.isNull("kilometro")? 0d : data.getDouble("kilometro");
            minima = data.isNull("minima")? 0d : data.getDouble("minima");
            minuto = data.isNull("minuto")? 0d : data.getDouble("minuto");
            recargo = data.isNull("recargo")? 0d : data.getDouble("recargo");
            // Null when the key is absent or the code matches no TipoVehiculo constant.
            tipoVehiculo = data.isNull("tipoVehiculo")?null:TipoVehiculo.find(data.getInt("tipoVehiculo"));

            _data = data;
        } catch(Exception ex){
        }
    }
    //endregion

    //region Overrides
    @Override
    public String toString(){
        return _data.toString();
    }
    //endregion

    //region public static methods
    public static void get(TipoVehiculo tipoVehiculo,final IDataCallback<Tarifa> callback){
        CommunicationUtility comm = new CommunicationUtility(){
            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                if(response.success){
                    // If the reply has no data object, dataAsObject gives null, the constructor's
                    // first isNull call throws and is caught, and the callback gets a Tarifa whose
                    // fields are all zero or null.
                    callback.onFinish(response,new Tarifa(response.dataAsObject()));
                }else{
                    callback.onFinish(response, null);
                }
            }
        };
        Usuario usuario = MiRutaApplication.loggedUser();
        comm.Parameters.put("token",usuario.token);
        comm.Parameters.put("userGuid",usuario.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        // tipoVehiculo must not be null here; its numeric code, e.g. "1" for Wagon, is what the
        // server receives.
        comm.Parameters.put("tipoVehiculo", tipoVehiculo.getSendValue());
        comm.execute(CommunicationUtility.GenerateUrl("/Services/GetTarifa"));
    }
    //endregion
}
