/*
 * Holds one rating comment read from a server JSON object and sends the two comment requests.
 * calificar posts a rating and text for a driver and passes back only the response. lista fetches
 * one page of the user's comments and turns the answer into an array through parse. Both read the
 * logged user from MiRutaApplication first and add its token, its guid and the device id.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Net.CommunicationUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class Comentario {
    public int comentarioId;
    public String clienteGuid;
    public String taxistaGuid;
    public int calificacion;
    public String texto;

    public Usuario cliente;
    public Usuario taxista;

    /**
     * Keeps the JSON object this comment was read from.
     */
    private JSONObject _data;

    /**
     * An absent or JSON null key gives 0, an empty string or null. If a getter throws part way,
     * the later fields keep their Java defaults and _data stays unset.
     */
    public Comentario(JSONObject data)
    {
        try
        {
            this.comentarioId=data.isNull("comentarioId")?0:data.getInt("comentarioId");
            this.clienteGuid=data.isNull("clienteGuid")?"":data.getString("clienteGuid");
            this.taxistaGuid=data.isNull("taxistaGuid")?"":data.getString("taxistaGuid");
            this.calificacion=data.isNull("calificacion")?0:data.getInt("calificacion");
            this.texto=data.isNull("texto")?"":data.getString("texto");
            // Nested client and driver objects are built with the Usuario constructor, the same
            // way as in Carrera.
            this.cliente=data.isNull("cliente")?null:new Usuario(data.getJSONObject("cliente"));
            this.taxista=data.isNull("taxista")?null:new Usuario(data.getJSONObject("taxista"));
            this._data=data;
        }
        catch(Exception e)
        {

        }
    }

    /**
     * The result is as long as the input array; a slot whose element is not a JSON object stays
     * null.
     */
    public static Comentario[] parse(JSONArray data)
    {
        Comentario[] result=new Comentario[data.length()];
        for(int i=0;i<data.length();i++)
        {
            try
            {
                result[i]=new Comentario(data.getJSONObject(i));
            }
            catch(Exception e)
            {

            }
        }
        return result;
    }

    /**
     * The rating is sent as text, so 5 goes as "5". The caller's guid is sent under clienteGuid,
     * while taxistaGuid names the driver being rated.
     */
    public static void calificar(String taxistaGuid, int calificacion, String texto, final ICallback callback)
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
        comm.Parameters.put("clienteGuid",user.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        comm.Parameters.put("taxistaGuid",taxistaGuid);
        comm.Parameters.put("calificacion",String.valueOf(calificacion));
        comm.Parameters.put("texto",texto);
        comm.execute(CommunicationUtility.GenerateUrl("/Services/ComentariosCalificar"));
    }

    /***
     * Listar los comentarios del actual usuario
     * @param callback
     */
    public static void lista(int pageNumber, final IDataCallback<Comentario[]> callback)
    {
        CommunicationUtility comm=new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response)
            {
                super.onPostExecute(response);
                // On failure the callback receives null, not an empty array, so callers must check
                // for null.
                if(response.success)
                {
                    callback.onFinish(response, Comentario.parse(response.dataAsArray()));
                }
                else
                {
                    callback.onFinish(response, null);
                }
            }
        };
        Usuario user = MiRutaApplication.loggedUser();
        comm.Parameters.put("token",user.token);
        comm.Parameters.put("userGuid",user.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        // The page number is sent as plain text; for example, page 2 goes as "2".
        comm.Parameters.put("pageNumber",String.valueOf(pageNumber));
        comm.execute(CommunicationUtility.GenerateUrl("/Services/ComentariosLista"));
    }
}
