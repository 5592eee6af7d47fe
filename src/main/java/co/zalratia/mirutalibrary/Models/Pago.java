/*
 * Maps one payment record from the server's JSON into public fields, and asks the server for a
 * paged list of them. lista sends the logged-in user's token, user GUID and device id, plus an
 * optional state and the paging values, to /Services/PagosLista. When the reply reports success,
 * parse turns its data array into Pago objects, and the callback gets them. Nested taxista,
 * cliente and carrera objects are built by their own JSON constructors, and the original
 * JSONObject is kept for toString.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Net.CommunicationUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pago {
    public int pagoId;
    public TipoPago tipo;
    public String fechaStr;
    public int carreraId;
    public String clienteGuid;
    public String taxistaGuid;
    public EstadoPago estado;
    public double valor;
    public double saldo;

    public Usuario taxista;
    public Usuario cliente;
    public Carrera carrera;

    //region Constructor
    private JSONObject _data;
    /**
     * Each missing or null key leaves a default (0, empty string, Ingreso, Causado or null). An
     * exception stops filling at that field and leaves _data unset, which parse uses as the
     * failure mark.
     */
    public Pago(JSONObject data){
        try {
            pagoId = data.isNull("pagoId")? 0 : data.getInt("pagoId");
            // find returns null for a number it doesn't know, and that null is stored as is.
            tipo=data.isNull("tipo")? TipoPago.Ingreso:TipoPago.find(data.getInt("tipo"));
            fechaStr=data.isNull("fechaStr")? "" : data.getString("fechaStr");
            carreraId=data.isNull("carreraId")? 0 : data.getInt("carreraId");
            clienteGuid=data.isNull("clienteGuid")? "" : data.getString("clienteGuid");
            taxistaGuid=data.isNull("taxistaGuid")? "" : data.getString("taxistaGuid");
            estado=data.isNull("estado")? EstadoPago.Causado:EstadoPago.find(data.getInt("estado"));
            valor=data.isNull("valor")? 0d : data.getDouble("valor");
            saldo=data.isNull("saldo")? 0d : data.getDouble("saldo");

            taxista = data.isNull("taxista")?null:new Usuario(data.getJSONObject("taxista"));
            cliente = data.isNull("cliente")?null:new Usuario(data.getJSONObject("cliente"));
            this.carrera = data.isNull("carrera")?null:new Carrera(data.getJSONObject("carrera"));

            _data = data;
        } catch(Exception ex){
        }
    }

    /**
     * The result has one slot per array element, in the same order; a failed element leaves its
     * slot null, so callers must check each entry.
     */
    public static Pago[] parse(JSONArray data){
        Pago[] result = new Pago[data.length()];
        for(int i=0;i<data.length();i++){
            try {
                result[i] = new Pago(data.getJSONObject(i));
                // The constructor swallows its own failures and leaves _data null.
                if(result[i]._data==null) result[i] = null;
            } catch (Exception ex){}
        }
        return result;
    }
    //endregion

    //region Overrides
    @Override
    public String toString(){
        return _data.toString();
    }
    //endregion

    //region Public methods
    public static void lista(EstadoPago estado, int pageNumber, int pageSize, final IDataCallback<Pago[]> callback){
        CommunicationUtility comm = new CommunicationUtility(){
            @Override
            protected void onPostExecute(ServerResponse response) {
                super.onPostExecute(response);
                if(response.success){
                    callback.onFinish(response,Pago.parse(response.dataAsArray()));
                }else{
                    callback.onFinish(response, null);
                }
            }
        };
        Usuario usuario = MiRutaApplication.loggedUser();
        comm.Parameters.put("token",usuario.token);
        comm.Parameters.put("userGuid",usuario.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        // A null estado sends no estado parameter at all.
        if(estado!=null)
        comm.Parameters.put("estado", estado.getSendValue());
        comm.Parameters.put("pageNumber",String.valueOf(pageNumber));
        comm.Parameters.put("pageSize",String.valueOf(pageSize));
        comm.execute(CommunicationUtility.GenerateUrl("/Services/PagosLista"));
    }
    //endregion

}
