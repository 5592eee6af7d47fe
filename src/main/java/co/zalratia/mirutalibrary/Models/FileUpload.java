/*
 * Describes an uploaded file and starts a photo upload. UploadPhoto runs an UploadTask with the
 * file path and the upload address. When the task ends, its JSON array is turned into FileUpload
 * objects through parse, and the first one goes to the callback with a new ServerResponse. The
 * constructor reads guid, name, size and type, and uses null or 0 for missing keys.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.Net.CommunicationUtility;
import co.zalratia.mirutalibrary.Net.UploadTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUpload {
    public String guid;
    public String name;
    public long size;
    public String type;

    private JSONObject _data;

    public FileUpload(JSONObject data) {
        try {
            this.guid = data.isNull("guid") ? null : data.getString("guid");
            this.name = data.isNull("name") ? null : data.getString("name");
            this.size = data.isNull("size") ? 0 : data.getLong("size");
            this.type = data.isNull("type") ? null : data.getString("type");
            this._data=data;
        }
        catch (Exception e)
        {

        }
    }

    /**
     * The result is as long as the input array; a slot whose element is not a JSON object stays
     * null.
     */
    public static FileUpload[] parse(JSONArray data)        {
        FileUpload[] result=new FileUpload[data.length()];
        for(int i=0;i<data.length();i++)
        {
            try
            {
                result[i]=new FileUpload(data.getJSONObject(i));
            }
            catch(Exception e)
            {

            }
        }
        return result;
    }

    public static void UploadPhoto(String filePath, final IDataCallback<FileUpload> callback) {
        UploadTask uploadTask=new UploadTask()
        {
            @Override
            protected void onPostExecute(JSONArray jsonArray) {
                super.onPostExecute(jsonArray);
                // The response object is new, and this code sets only its message, and only on
                // failure.
                ServerResponse response=new ServerResponse();
                // A null or empty array counts as a failed upload. The callback gets null, and the
                // response carries a Spanish message asking the user to check the connection or
                // choose a smaller photo.
                if(jsonArray!=null && jsonArray.length()!=0)
                {
                    FileUpload[] data=FileUpload.parse(jsonArray);
                    // Only the first parsed file is passed on, even when the array holds more than
                    // one.
                    callback.onFinish(response, data[0]);
                }
                else
                {
                    response.message = "No fue posible subir los archivos, verifique la conexión a internet o elija una foto más pequeña.";
                    callback.onFinish(response, null);
                }
            }
        };
        uploadTask.execute("0",filePath, CommunicationUtility.GenerateUrl("/AecMvc/Upload"));
    }

    @Override
    public String toString() {
        return _data.toString();
    }
}
