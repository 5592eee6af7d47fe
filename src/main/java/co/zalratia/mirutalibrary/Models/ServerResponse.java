/*
 * Wraps the server's JSON reply, reading success, message and results with defaults of false,
 * empty and 0, and keeps the whole object in jSon for the data accessors.
 */
package co.zalratia.mirutalibrary.Models;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerResponse {
    public boolean success;
    public String message;
    public int results;

    public JSONObject jSon;
    /**
     * Leaves jSon null; Ubicacion fills such an instance by hand for replies that lack this
     * envelope.
     */
    public ServerResponse(){
    }
    public ServerResponse(JSONObject data){
        try {
            success = data.isNull("success")?false:data.getBoolean("success");
            message = data.isNull("message")?"":data.getString("message");
            results = data.isNull("results")?0:data.getInt("results");
            jSon = data;
        } catch(Exception ex){
        }
    }

    @Override
    public String toString(){
        return jSon.toString();
    }

    /**
     * Any failure, such as a missing or non-object data member or a null jSon, is caught and gives
     * null.
     */
    public JSONObject dataAsObject(){
        JSONObject result = null;
        try{
            result = jSon.getJSONObject("data");
        }catch (Exception ex){}
        return result;
    }

    public JSONArray dataAsArray(){
        JSONArray result = null;
        try{
            result = jSon.getJSONArray("data");
        }catch (Exception ex){}
        return result;
    }

}
