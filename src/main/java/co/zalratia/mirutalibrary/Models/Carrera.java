/*
 * Holds one taxi ride read from a server JSON object, and sends the ride requests to the server.
 * Each static request builds an anonymous CommunicationUtility. Its onPostExecute turns the
 * response into a Carrera, an array of them or an EstadoCarrera, and passes that to the caller's
 * callback together with the raw response. Every request first reads the logged user from
 * MiRutaApplication and adds its token, its guid and the device id before the ride parameters, so
 * a user must be logged in before any of them is called. The constructor and the parse methods
 * turn those responses into objects.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Net.CommunicationUtility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carrera del taxi
 */
public class Carrera {
    public int carreraId;
    public String clienteGuid;
    public long contentLength;
    public String contentType;
    public boolean cualquierTaxista;
    public double valor;
    public Ubicacion destino;
    public int distancia;
    public EstadoCarrera estado;
    public String fileId;
    public String filename;
    public Ubicacion origen;
    public String taxistaGuid;
    public String taxistaPreferidoGuid;
    public int pasajeros;
    public TipoVehiculo tipoVehiculo;
    public int tiempo;
    public String tiempoStr;

    public Usuario cliente;
    public Usuario taxista;

    /**
     * Keeps the JSON object this ride was read from; toString returns it as it came in.
     */
    private JSONObject _data;

    /**
     * Reads each field in turn. An absent or JSON null key gives 0, an empty string or null,
     * except cualquierTaxista, which defaults to true, and tiempoStr, which defaults to
     * "00:00:00". If a getter throws, for example on a value of the wrong type, the fields after
     * it keep their Java defaults and _data stays unset.
     */
    public Carrera(JSONObject data)
    {
        try
        {
            this.carreraId=data.isNull("carreraId")?0:data.getInt("carreraId");
            this.clienteGuid=data.isNull("clienteGuid")?"":data.getString("clienteGuid");
            this.contentLength=data.isNull("contentLength")?0L:data.getLong("contentLength");
            this.contentType=data.isNull("contentType")?"":data.getString("contentType");
            this.cualquierTaxista=data.isNull("cualquierTaxista")?true:data.getBoolean("cualquierTaxista");
            this.destino=data.isNull("destino")?null:new Ubicacion(data.getJSONObject("destino"));
            this.distancia =data.isNull("distancia")?0:data.getInt("distancia");
            // A state code with no matching EstadoCarrera, such as 2, gives null, the same result
            // as a missing key.
            this.estado=data.isNull("estado")?null:EstadoCarrera.find(data.getInt("estado"));
            this.fileId=data.isNull("fileId")?"":data.getString("fileId");
            this.filename=data.isNull("filename")?"":data.getString("filename");
            this.origen=data.isNull("origen")?null:new Ubicacion(data.getJSONObject("origen"));
            this.taxistaGuid=data.isNull("taxistaGuid")?"":data.getString("taxistaGuid");
            // The field is read from the key "taxistaPreferido", the same key that solicitar
            // sends, not from a key named like the field.
            this.taxistaPreferidoGuid =data.isNull("taxistaPreferido")?"":data.getString("taxistaPreferido");
            this.valor = data.isNull("valor") ?0:data.getDouble("valor");
            this.pasajeros = data.isNull("pasajeros") ?0:data.getInt("pasajeros");
            // As with estado, a vehicle code that TipoVehiculo.find does not know leaves
            // tipoVehiculo null.
            this.tipoVehiculo=data.isNull("tipoVehiculo")?null:TipoVehiculo.find(data.getInt("tipoVehiculo"));
            this.tiempo =data.isNull("tiempo")?0:data.getInt("tiempo");
            this.tiempoStr=data.isNull("tiempoStr")?"00:00:00":data.getString("tiempoStr");
            // Nested client and driver objects go through the Usuario constructor, so one ride
            // answer can carry both parties' details.
            this.cliente =data.isNull("cliente")?null:new Usuario(data.getJSONObject("cliente"));
            this.taxista=data.isNull("taxista")?null:new Usuario(data.getJSONObject("taxista"));
            // Assigned last, so it is stored only when every field above was read without an
            // exception.
            this._data=data;
        }
        catch (Exception e)
        {

        }
    }

    /**
     * The result is as long as the input array. A slot stays null when its element is not a JSON
     * object; for example [ {...}, 5 ] gives a second entry of null.
     */
    public static Carrera[] parse(JSONArray data)
    {
        Carrera[] result=new Carrera[data.length()];
        for(int i=0;i<data.length();i++)
        {
            try
            {
                result[i]=new Carrera(data.getJSONObject(i));
            }
            catch(Exception e)
            {

            }
        }
        return result;
    }

    /**
     * Returns null when the text is not valid JSON.
     */
    public static Carrera parse(String str)
    {
        try
        {
            JSONObject data=new JSONObject(str);
            return new Carrera(data);
        }
        catch(Exception e)
        {

        }
        return null;
    }

    /**
     * Asks the server for one ride's current state. The callback always runs; the state is null
     * when response.jSon holds no integer "data" (a refused answer, or no server).
     */
    public static void getEstado(int carreraId, final IDataCallback<EstadoCarrera> callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                EstadoCarrera estado = null;
                try
                {
                    estado = EstadoCarrera.find(response.jSon.getInt("data"));
                }
                catch (Exception e)
                {

                }
                callback.onFinish(response, estado);
            }
        };
        // The logged user supplies the token and guid that go with every request below.
        Usuario user= MiRutaApplication.loggedUser();
        comm.Parameters.put("token",user.token);
        comm.Parameters.put("userGuid",user.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        comm.Parameters.put("carreraId",String.valueOf(carreraId));
        // The service path is passed through GenerateUrl, and execute starts the request; the
        // callback runs from onPostExecute above.
        comm.execute(CommunicationUtility.GenerateUrl("/Services/CarreraEstado"));
    }

    /**
     * Carreras actuales del usuario
     * @param callback
     */
    public static void getActivas(final IDataCallback<Carrera[]> callback)
    {
        // Only the response decides what the callback gets; the request itself carries just the
        // caller's credentials and device id.
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                // Only a successful response is parsed into rides. Otherwise the callback gets
                // null, but it still receives the response.
                if(response.success)
                {
                    callback.onFinish(response, Carrera.parse(response.dataAsArray()));
                }
                else
                {
                    callback.onFinish(response, null);
                }
            }
        };
        Usuario user = MiRutaApplication.loggedUser();
        comm.Parameters.put("token", user.token);
        comm.Parameters.put("userGuid", user.userGuid);
        comm.Parameters.put("deviceId",MiRutaApplication.getAndroidId());
        comm.execute(CommunicationUtility.GenerateUrl("/Services/CarrerasActivas"));
    }

    /**
     * Sends the given location's latitude, longitude and address together with cantidad, and
     * passes on the rides parsed from the answer's list.
     */
    public static void getDisponibles(Ubicacion ubicacion, int cantidad, final IDataCallback<Carrera[]> callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                // An answer that holds no list (refused, or no server) hands on null.
                JSONArray array = response.dataAsArray();
                callback.onFinish(response, array == null ? null : Carrera.parse(array));
            }
        };
        Usuario user= MiRutaApplication.loggedUser();
        comm.Parameters.put("token",user.token);
        comm.Parameters.put("userGuid",user.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        // Coordinates are sent as decimal text; for example, 4.6 is sent as "4.6".
        comm.Parameters.put("latitud",String.valueOf(ubicacion.latitud));
        comm.Parameters.put("longitud",String.valueOf(ubicacion.longitud));
        comm.Parameters.put("direccion",ubicacion.direccion);
        comm.Parameters.put("cantidad",String.valueOf(cantidad));
        comm.execute(CommunicationUtility.GenerateUrl("/Services/CarrerasDisponibles"));
    }

    /**
     * Sends a new ride request from origen to destino. On success the callback gets a Carrera
     * built from the answer's data object; otherwise it gets null.
     */
    public static void solicitar(Ubicacion origen, Ubicacion destino, String taxistaPreferidoGuid,
                                 boolean cualquiertaxista, int npasajeros, TipoVehiculo tipoVehiculo, final IDataCallback<Carrera> callback)
    {
        CommunicationUtility comm = new CommunicationUtility() {
            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                if(response.success)
                {
                    callback.onFinish(response, new Carrera(response.dataAsObject()));
                }
                else
                {
                    callback.onFinish(response, null);
                }
            }
        };
        Usuario user = MiRutaApplication.loggedUser();
        comm.Parameters.put("token",user.token);
        // Here the user's guid goes under the key clienteGuid, not userGuid.
        comm.Parameters.put("clienteGuid",user.userGuid);
        comm.Parameters.put("deviceId",MiRutaApplication.getAndroidId());
        comm.Parameters.put("origenLatitud",String.valueOf(origen.latitud));
        comm.Parameters.put("origenLongitud",String.valueOf(origen.longitud));
        comm.Parameters.put("origenDireccion",origen.direccion);
        comm.Parameters.put("destinoLatitud",String.valueOf(destino.latitud));
        comm.Parameters.put("destinoLongitud",String.valueOf(destino.longitud));
        comm.Parameters.put("destinoDireccion",destino.direccion);
        // A null preferred driver leaves the key out altogether instead of sending an empty value.
        if(taxistaPreferidoGuid!=null) comm.Parameters.put("taxistaPreferido",taxistaPreferidoGuid);
        // The flag is sent as the literal text "true" or "false".
        comm.Parameters.put("cualquierTaxista",cualquiertaxista?"true":"false");
        comm.Parameters.put("pasajeros",String.valueOf(npasajeros));
        // The vehicle type is left out both when it is null and when it is Ninguno. Any other type
        // is sent as its getSendValue.
        if(tipoVehiculo!=null)
        {
            if(tipoVehiculo!=TipoVehiculo.Ninguno)
                comm.Parameters.put("tipoVehiculo",tipoVehiculo.getSendValue());
        }
        comm.execute(CommunicationUtility.GenerateUrl("/Services/SolicitarCarrera"));
    }

    /**
     * Sends a ride id with the usual credentials; the callback receives only the response, with no
     * parsed data.
     */
    public static void cancelar(int carreraId, final ICallback callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                callback.onFinish(response);
            }
        };
        Usuario user = MiRutaApplication.loggedUser();
        comm.Parameters.put("token",user.token);
        comm.Parameters.put("userGuid",user.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        comm.Parameters.put("carreraId",String.valueOf(carreraId));
        comm.execute(CommunicationUtility.GenerateUrl("/Services/CarreraCancelar"));
    }

    /**
     * Uses the same parameters and callback handling as cancelar; only the service path differs.
     */
    public static void aceptar(int carreraId, final ICallback callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                callback.onFinish(response);
            }
        };
        Usuario user = MiRutaApplication.loggedUser();
        comm.Parameters.put("token",user.token);
        comm.Parameters.put("userGuid",user.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        comm.Parameters.put("carreraId",String.valueOf(carreraId));
        comm.execute(CommunicationUtility.GenerateUrl("/Services/CarreraAceptar"));
    }

    /**
     * Uses the same parameters and callback handling as cancelar and aceptar; only the service
     * path differs.
     */
    public static void iniciar(int carreraId, final ICallback callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                callback.onFinish(response);
            }
        };
        Usuario user = MiRutaApplication.loggedUser();
        comm.Parameters.put("token",user.token);
        comm.Parameters.put("userGuid",user.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        comm.Parameters.put("carreraId",String.valueOf(carreraId));
        comm.execute(CommunicationUtility.GenerateUrl("/Services/CarreraIniciar"));
    }

    /**
     * Sends the closing figures with the ride id. Each number goes through String.valueOf, so
     * valor 12500.0 is sent as "12500.0" and tiempo 90 as "90".
     */
    public static void finalizar(int carreraId, int distancia, int tiempo, double valor, final ICallback callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                callback.onFinish(response);
            }
        };
        Usuario user = MiRutaApplication.loggedUser();
        comm.Parameters.put("token",user.token);
        comm.Parameters.put("userGuid",user.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        comm.Parameters.put("carreraId",String.valueOf(carreraId));
        comm.Parameters.put("distancia",String.valueOf(distancia));
        comm.Parameters.put("tiempo",String.valueOf(tiempo));
        comm.Parameters.put("valor",String.valueOf(valor));
        comm.execute(CommunicationUtility.GenerateUrl("/Services/CarreraFinalizar"));
    }

    /**
     * Returns the stored source JSON, not a text rebuilt from the fields, so a field changed after
     * construction does not show here.
     */
    @Override
    public String toString()
    {
        return _data.toString();
    }
}
