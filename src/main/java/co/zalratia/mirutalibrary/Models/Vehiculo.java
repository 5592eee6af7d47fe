/*
 * Models a vehicle read from server JSON, and wraps two vehicle services as static methods: one
 * fetches a vehicle and one registers a vehicle. Both requests take token and userGuid from
 * MiRutaApplication.loggedUser(), so a logged-in user must already exist. Both hand the response
 * to the caller's callback from onPostExecute, after the superclass handler. Usuario builds a
 * Vehiculo from its nested vehiculo object through the same JSON constructor.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Net.CommunicationUtility;

import org.json.JSONObject;

public class Vehiculo
{
    public String fileId;
    public String filename;
    public String marca;
    public String modelo;
    public int pasajeros;
    public String placa;
    public String seguroContractual;
    /**
     * Each ...ExpStr field keeps the server's text as it arrives; nothing in this class parses it
     * as a date.
     */
    public String seguroContractualExpStr;
    public String seguroExtracontractual;
    public String seguroExtracontractualExpStr;
    public String soat;
    public String soatExpStr;
    public TipoVehiculo tipo;
    public String tOperacion;
    public String tOperacionExpStr;
    public String tPropiedad;
    public String userGuid;
    public int vehiculoId;

    private JSONObject _data;

    /**
     * Missing or null keys fall back to "" for text, 0 for numbers and null for tipo. A read error
     * is swallowed, and it stops reading at that key, so later fields keep their Java defaults
     * (null strings, 0). _data is stored on both paths, so toString shows the input.
     */
    public Vehiculo(JSONObject data)
    {
        try
        {
            fileId = data.isNull("fileId") ? "" : data.getString("fileId");
            filename = data.isNull("filename") ? "" : data.getString("filename");
            marca = data.isNull("marca") ? "" : data.getString("marca");
            modelo = data.isNull("modelo") ? "" : data.getString("modelo");
            pasajeros = data.isNull("pasajeros") ? 0 : data.getInt("pasajeros");
            placa = data.isNull("placa") ? "" : data.getString("placa");
            seguroContractual = data.isNull("seguroContractual") ? "" : data.getString("seguroContractual");
            seguroContractualExpStr = data.isNull("seguroContractualExpStr") ? "" : data.getString("seguroContractualExpStr");
            seguroExtracontractual = data.isNull("seguroExtracontractual") ? "" : data.getString("seguroExtracontractual");
            seguroExtracontractualExpStr = data.isNull("seguroExtracontractualExpStr") ? "" : data.getString("seguroExtracontractualExpStr");
            soat = data.isNull("soat") ? "" : data.getString("soat");
            soatExpStr = data.isNull("soatExpStr") ? "" : data.getString("soatExpStr");
            // An absent tipo stays null, while every other key missing from the JSON gets a
            // non-null fallback.
            tipo = data.isNull("tipo") ? null : TipoVehiculo.find(data.getInt("tipo"));
            tOperacion = data.isNull("tOperacion") ? "" : data.getString("tOperacion");
            tOperacionExpStr = data.isNull("tOperacionExpStr") ? "" : data.getString("tOperacionExpStr");
            tPropiedad = data.isNull("tPropiedad") ? "" : data.getString("tPropiedad");
            userGuid = data.isNull("userGuid") ? "" : data.getString("userGuid");
            vehiculoId = data.isNull("vehiculoId") ? 0 : data.getInt("vehiculoId");

            // toString reads it.
            _data = data;
        }
        catch (Exception ex)
        {
            // A vehicle read only in part still gives the JSON it was built from.
            _data = data;
        }
    }

    /**
     * Returns null only when the text does not parse as a JSON object; field read errors still
     * yield a Vehiculo.
     */
    public static Vehiculo parse(String json)
    {
        Vehiculo result = null;

        try
        {
            JSONObject data = new JSONObject(json);
            result = new Vehiculo(data);
        }
        catch(Exception ex)
        {
        }

        return result;
    }

    /**
     * guid is sent under the key "guid", next to the session's own userGuid. A success response
     * becomes a Vehiculo, and a failure gives the callback null.
     */
    public static void getDatos(String guid, final IDataCallback<Vehiculo> callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response)
            {
                super.onPostExecute(response);

                if (response.success)
                {
                    callback.onFinish(response, new Vehiculo(response.dataAsObject()));
                }
                else
                {
                    callback.onFinish(response, null);
                }
            }
        };

        Usuario usuario = MiRutaApplication.loggedUser();
        comm.Parameters.put("token", usuario.token);
        comm.Parameters.put("userGuid", usuario.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        comm.Parameters.put("guid", guid);

        comm.execute(CommunicationUtility.GenerateUrl("/Services/DatosVehiculo"));
    }

    /**
     * Sends the vehicle form with the session credentials. pasajeros is taken as text, unlike the
     * int field it maps to, and tipo must be non-null because getSendValue is called on it. Each
     * ...ExpStr value, fileId and filename is left out of the request when null; every other value
     * is always put.
     */
    public static void registro(String placa,
                                String marca,
                                String modelo,
                                String tPropiedad,
                                String tOperacion,
                                String tOperacionExpStr,
                                String soat,
                                String soatExpStr,
                                String seguroContractual,
                                String seguroContractualExpStr,
                                String seguroExtracontractual,
                                String seguroExtracontractualExpStr,
                                TipoVehiculo tipo,
                                String pasajeros,
                                String fileId,
                                String filename,
                                final ICallback callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response)
            {
                super.onPostExecute(response);

                callback.onFinish(response);
            }
        };

        Usuario usuario = MiRutaApplication.loggedUser();
        comm.Parameters.put("token", usuario.token);
        comm.Parameters.put("userGuid", usuario.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());

        comm.Parameters.put("placa", placa);
        comm.Parameters.put("marca", marca);
        comm.Parameters.put("modelo", modelo);
        comm.Parameters.put("tPropiedad", tPropiedad);
        comm.Parameters.put("tOperacion", tOperacion);
        if (tOperacionExpStr != null) comm.Parameters.put("tOperacionExpStr", tOperacionExpStr);
        comm.Parameters.put("soat", soat);
        if (soatExpStr != null) comm.Parameters.put("soatExpStr", soatExpStr);
        comm.Parameters.put("seguroContractual", seguroContractual);
        if (seguroContractualExpStr != null) comm.Parameters.put("seguroContractualExpStr", seguroContractualExpStr);
        comm.Parameters.put("seguroExtracontractual", seguroExtracontractual);
        if (seguroExtracontractualExpStr != null) comm.Parameters.put("seguroExtracontractualExpStr", seguroExtracontractualExpStr);
        comm.Parameters.put("tipo", tipo.getSendValue());
        comm.Parameters.put("pasajeros", pasajeros);
        if (fileId != null) comm.Parameters.put("fileId", fileId);
        if (filename != null) comm.Parameters.put("filename", filename);

        comm.execute(CommunicationUtility.GenerateUrl("/Services/RegistroVehiculo"));
    }

    @Override
    public String toString()
    {
        // Returns the JSON the vehicle was built from, so later changes to its public fields do
        // not show here.
        return _data.toString();
    }
}
