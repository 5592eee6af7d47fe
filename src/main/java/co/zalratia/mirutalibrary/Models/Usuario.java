/*
 * Models a user account read from server JSON, and wraps each account service as a static method
 * that sends a request and reports back through a callback. Each request method builds an
 * anonymous CommunicationUtility, fills its Parameters, then calls execute with a URL from
 * GenerateUrl. The caller's callback runs inside onPostExecute, after the superclass handler. Most
 * calls first read MiRutaApplication.loggedUser() for token and userGuid, so a logged-in user must
 * already be set. login, registrar, cambioDispositivo and recuperarPwd send no token. Responses
 * that carry a user become Usuario objects through the JSON constructor or parse.
 */
package co.zalratia.mirutalibrary.Models;

import co.zalratia.mirutalibrary.Behavior.ICallback;
import co.zalratia.mirutalibrary.Behavior.IDataCallback;
import co.zalratia.mirutalibrary.MiRutaApplication;
import co.zalratia.mirutalibrary.Net.CommunicationUtility;

import org.json.JSONArray;
import org.json.JSONObject;

public class Usuario
{
    public AccountStatus accountStatus;
    public AccountType accountType;
    public long contentLength;
    public String contentType;
    public String deviceId;
    public String documento;
    public String email;
    public EstadoTaxista estadoTaxista;
    public String fileId;
    public String filename;
    public String firstName;
    public String lastName;
    public String name;
    public String password;
    public String phones;
    public TipoDoc tipoDoc;
    public String token;
    public String userGuid;
    public String licencia;
    public int vehiculoId;
    public Vehiculo vehiculo;
    /**
     * Named like the JSON key it is read from; it becomes PaymentInfoStatus.None when that key is
     * absent or null, not Java's null.
     */
    public PaymentInfoStatus paymenInfoStatus;
    /**
     * Read with getDouble and narrowed to float.
     */
    public float calificacion;
    public int votos;

    /**
     * Never read from JSON: the constructor derives it from fileId. For example, fileId "abc"
     * gives GenerateUrl("/Files/UserImage/abc.crop64x64.jpg"). It stays null after the no-arg
     * constructor, or when reading fails before this step.
     */
    public String imageUrl;

    /**
     * The JSON this user was built from, printed as-is by toString; setting the public fields
     * later does not change that output.
     */
    private JSONObject _data;

    /**
     * Leaves every field at its Java default and _data null, so toString gives "{}".
     */
    public Usuario()
    {

    }

    /**
     * Builds a user from server JSON. Missing or JSON-null keys fall back: strings to "", numbers
     * to 0, estadoTaxista to NoDisponible, paymenInfoStatus to None, and accountStatus,
     * accountType, tipoDoc and vehiculo to null. Any exception while reading is caught, so fields
     * read before it keep their values and the rest keep their defaults; _data is kept either way.
     */
    public Usuario(JSONObject data)
    {
        try
        {
            // If a key holds a value getInt cannot read, the exception ends reading here. Every
            // later field then keeps its Java default (null strings, 0 numbers) instead of the
            // fallbacks shown.
            accountStatus = data.isNull("accountStatus") ? null : AccountStatus.find(data.getInt("accountStatus"));
            accountType = data.isNull("accountType") ? null : AccountType.find(data.getInt("accountType"));
            contentLength = data.isNull("contentLength") ? 0 : data.getLong("contentLength");
            contentType = data.isNull("contentType") ? "" : data.getString("contentType");
            deviceId = data.isNull("deviceId") ? "" : data.getString("deviceId");
            documento = data.isNull("documento") ? "" : data.getString("documento");
            email = data.isNull("email") ? "" : data.getString("email");
            estadoTaxista = data.isNull("estadoTaxista") ? EstadoTaxista.NoDisponible : EstadoTaxista.find(data.getInt("estadoTaxista"));
            fileId = data.isNull("fileId") ? "" : data.getString("fileId");
            filename = data.isNull("filename") ? "" : data.getString("filename");
            firstName = data.isNull("firstName") ? "" : data.getString("firstName");
            lastName = data.isNull("lastName") ? "" : data.getString("lastName");
            name = data.isNull("name") ? "" : data.getString("name");
            password = data.isNull("password") ? "" : data.getString("password");
            phones = data.isNull("phones") ? "" : data.getString("phones");
            tipoDoc = data.isNull("tipoDoc") ? null : TipoDoc.find(data.getInt("tipoDoc"));
            token = data.isNull("token") ? "" : data.getString("token");
            userGuid = data.isNull("userGuid") ? "" : data.getString("userGuid");
            licencia = data.isNull("licencia") ? "" : data.getString("licencia");
            vehiculoId = data.isNull("vehiculoId") ? 0 : data.getInt("vehiculoId");
            // A bad field inside the vehicle object is absorbed by Vehiculo's own constructor and
            // does not stop the user fields that follow. A vehiculo value that is not an object at
            // all makes getJSONObject throw, which does stop them.
            vehiculo = data.isNull("vehiculo") ? null : new Vehiculo(data.getJSONObject("vehiculo"));
            paymenInfoStatus = data.isNull("paymenInfoStatus") ? PaymentInfoStatus.None : PaymentInfoStatus.find(data.getInt("paymenInfoStatus"));
            calificacion = data.isNull("calificacion") ? 0 : (float)data.getDouble("calificacion");
            votos = data.isNull("votos") ? 0 : data.getInt("votos");

            // Users without an uploaded image get the default avatar
            if (fileId.equals(""))
            {
                imageUrl = CommunicationUtility.GenerateUrl("/Content/Admin/img/placeholders/avatars/default.png");
            }
            else
            {
                // For example, fileId "f1" asks GenerateUrl for
                // "/Files/UserImage/f1.crop64x64.jpg", the 64x64 cropped image.
                imageUrl = CommunicationUtility.GenerateUrl(String.format("/Files/UserImage/%s.crop64x64.jpg", this.fileId));
            }

            // toString reads it.
            _data = data;
        }
        catch (Exception ex)
        {
            // A user read only in part still gives the JSON it was built from.
            _data = data;
        }
    }

    /**
     * Returns an array of the same length and order as the input. An element that getJSONObject
     * cannot read as an object leaves a null slot: [{...}, 5] gives a length-2 array whose second
     * entry is null, so callers have to allow for null entries.
     */
    public static Usuario[] parse(JSONArray data)
    {
        Usuario[] result = new Usuario[data.length()];

        for(int i = 0; i < data.length(); i++)
        {
            try
            {
                result[i] = new Usuario(data.getJSONObject(i));
            }
            catch (Exception ex)
            {
            }
        }

        return result;
    }

    /**
     * Returns null when the text does not parse as a JSON object; otherwise it returns a user,
     * even if some of its fields failed to read.
     */
    public static Usuario parse(String json)
    {
        Usuario result = null;

        try
        {
            JSONObject data = new JSONObject(json);
            result = new Usuario(data);
        }
        catch(Exception ex)
        {
        }

        return result;
    }

    /**
     * Sends the editable profile fields with the session credentials. A logged-in user and a
     * non-null tipoDoc are needed, because both are dereferenced before execute. licencia, fileId
     * and filename are optional: a null value leaves that key out of the request.
     */
    public static void actualizarDatos(String firstName, String lastName, TipoDoc tipoDoc, String documento, String phones, String licencia, String fileId, String filename, final ICallback callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response)
            {
                // The superclass handler runs first; then the caller's callback gets the raw
                // response, with no parsing.
                super.onPostExecute(response);

                callback.onFinish(response);
            }
        };

        Usuario usuario = MiRutaApplication.loggedUser();
        comm.Parameters.put("token", usuario.token);
        comm.Parameters.put("userGuid", usuario.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());

        comm.Parameters.put("firstName", firstName);
        comm.Parameters.put("lastName", lastName);
        comm.Parameters.put("tipoDoc", tipoDoc.getSendValue());
        comm.Parameters.put("documento", documento);
        comm.Parameters.put("phones", phones);

        if (licencia != null) comm.Parameters.put("licencia", licencia);
        if (fileId != null) comm.Parameters.put("fileId", fileId);
        if (filename != null) comm.Parameters.put("filename", filename);

        comm.execute(CommunicationUtility.GenerateUrl("/Services/ActualizarDatos"));
    }

    /**
     * Needs no stored session, since it sends email and password in place of a token. The deviceId
     * sent is the current device's ID from getAndroidId.
     */
    public static void cambioDispositivo(String email, String password, final ICallback callback)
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

        comm.Parameters.put("email", email);
        comm.Parameters.put("password", password);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());

        comm.execute(CommunicationUtility.GenerateUrl("/Services/CambioDispositivo"));
    }

    /**
     * Sends the current password and newpwd along with the session credentials; the response goes
     * back to the callback unchanged.
     */
    public static void cambioPassword(String password, String newpwd, final ICallback callback)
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

        comm.Parameters.put("password", password);
        comm.Parameters.put("newpwd", newpwd);

        comm.execute(CommunicationUtility.GenerateUrl("/Services/CambioPassword"));
    }

    /**
     * userGuid here names the user being looked up and is sent under "guid". The logged-in user's
     * own userGuid goes out separately under "userGuid".
     */
    public static void getDatos(String userGuid, final IDataCallback<Usuario> callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response)
            {
                super.onPostExecute(response);

                if (response.success)
                {
                    // If dataAsObject gives null on a success, the constructor's catch still
                    // yields a Usuario. All its fields are at Java defaults and its toString is
                    // "{}".
                    callback.onFinish(response, new Usuario(response.dataAsObject()));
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
        comm.Parameters.put("guid", userGuid);

        comm.execute(CommunicationUtility.GenerateUrl("/Services/DatosUsuario"));
    }

    public static void favoritosAgregar(String driverGuid, final ICallback callback)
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
        comm.Parameters.put("driverGuid", driverGuid);

        comm.execute(CommunicationUtility.GenerateUrl("/Services/FavoritosAgregar"));
    }

    /**
     * Delivers the list through parse(JSONArray), so entries that are not objects arrive as null
     * slots; a failed response gives null rather than an empty array.
     */
    public static void favoritosLista(final IDataCallback<Usuario[]> callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response)
            {
                super.onPostExecute(response);

                if (response.success)
                {
                    callback.onFinish(response, Usuario.parse(response.dataAsArray()));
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

        comm.execute(CommunicationUtility.GenerateUrl("/Services/FavoritosLista"));
    }

    public static void favoritosRemover(String driverGuid, final ICallback callback)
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
        comm.Parameters.put("driverGuid", driverGuid);

        comm.execute(CommunicationUtility.GenerateUrl("/Services/FavoritosRemover"));
    }

    /**
     * Needs no session: it sends email, password and device ID, and turns a success response into
     * a Usuario through the JSON constructor.
     */
    public static void login(String email, String password, final IDataCallback<Usuario> callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response)
            {
                super.onPostExecute(response);

                if (response.success)
                {
                    callback.onFinish(response, new Usuario(response.dataAsObject()));
                }
                else
                {
                    callback.onFinish(response, null);
                }
            }
        };

        comm.Parameters.put("email", email);
        comm.Parameters.put("password", password);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());

        comm.execute(CommunicationUtility.GenerateUrl("/Services/Login"));
    }

    /**
     * Sends only the email: no device ID and no session credentials.
     */
    public static void recuperarPwd(String email, final ICallback callback)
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

        comm.Parameters.put("email", email);

        comm.execute(CommunicationUtility.GenerateUrl("/Services/RecuperarPwd"));
    }

    /**
     * Creates an account without a session. accountType is sent as its intValue in decimal text,
     * and tipoDoc through getSendValue, so neither may be null. licencia, fileId and filename
     * follow the same leave-out-when-null rule as actualizarDatos.
     */
    public static void registrar(AccountType accountType,
                                 String firstName,
                                 String lastName,
                                 TipoDoc tipoDoc,
                                 String documento,
                                 String email,
                                 String phones,
                                 String password,
                                 String licencia,
                                 String fileId,
                                 String filename,
                                 final IDataCallback<Usuario> callback)
    {
        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response)
            {
                super.onPostExecute(response);

                if (response.success)
                {
                    callback.onFinish(response, new Usuario(response.dataAsObject()));
                }
                else
                {
                    callback.onFinish(response, null);
                }
            }
        };

        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        comm.Parameters.put("accountType", String.valueOf(accountType.intValue));
        comm.Parameters.put("firstName", firstName);
        comm.Parameters.put("lastName", lastName);
        comm.Parameters.put("tipoDoc", tipoDoc.getSendValue());
        comm.Parameters.put("documento", documento);
        comm.Parameters.put("email", email);
        comm.Parameters.put("phones", phones);
        comm.Parameters.put("password", password);

        if (licencia != null) comm.Parameters.put("licencia", licencia);
        if (fileId != null) comm.Parameters.put("fileId", fileId);
        if (filename != null) comm.Parameters.put("filename", filename);

        comm.execute(CommunicationUtility.GenerateUrl("/Services/Registro"));
    }

    /**
     * Needs non-null ubicacion and estado. Coordinates are sent as String.valueOf text, so a
     * latitud of 4.5 goes out as "4.5"; direccion is sent as it is.
     */
    public static void reportarEstado(Ubicacion ubicacion, EstadoTaxista estado, final ICallback callback)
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

        comm.Parameters.put("latitud", String.valueOf(ubicacion.latitud));
        comm.Parameters.put("longitud", String.valueOf(ubicacion.longitud));
        comm.Parameters.put("direccion", ubicacion.direccion);
        comm.Parameters.put("estado", estado.getSendValue());

        comm.execute(CommunicationUtility.GenerateUrl("/Services/ReportarEstado"));
    }

    /**
     * The only method that checks for a missing logged-in user. With none, it calls back at once,
     * on the calling thread, with a newly constructed ServerResponse and makes no request.
     */
    public static void validateToken(final ICallback callback)
    {
        Usuario usuario = MiRutaApplication.loggedUser();

        if (usuario == null)
        {
            callback.onFinish(new ServerResponse());
        }
        else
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
            comm.Parameters.put("token", usuario.token);
            comm.Parameters.put("userGuid", usuario.userGuid);
            comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
            comm.execute(CommunicationUtility.GenerateUrl("/Services/ValidarToken"));
        }
    }

    /**
     * Maps the argument names to the request keys: nombre to name, numero to number, fecha to
     * expirationDate, codigo to securityCode. The arguments come in the order numero, nombre, but
     * the keys are put name first.
     */
    public static void datosPago(String numero, String nombre, String fecha, String codigo, final ICallback callback)
    {
        Usuario usuario = MiRutaApplication.loggedUser();

        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response)
            {
                super.onPostExecute(response);

                callback.onFinish(response);
            }
        };

        comm.Parameters.put("token", usuario.token);
        comm.Parameters.put("userGuid", usuario.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());

        comm.Parameters.put("name", nombre);
        comm.Parameters.put("number", numero);
        comm.Parameters.put("expirationDate", fecha);
        comm.Parameters.put("securityCode", codigo);

        comm.execute(CommunicationUtility.GenerateUrl("/Services/DatosPago"));
    }

    public static void ubicacionTaxista(String taxistaGuid, final IDataCallback<Ubicacion> callback)
    {
        Usuario usuario = MiRutaApplication.loggedUser();

        CommunicationUtility comm = new CommunicationUtility()
        {
            @Override
            protected void onPostExecute(ServerResponse response)
            {
                super.onPostExecute(response);

                // Unlike the other data calls, this does not check response.success. The callback
                // always runs, with a Ubicacion whenever dataAsObject is non-null and with null
                // otherwise.
                callback.onFinish(response, response.dataAsObject() == null ? null : new Ubicacion(response.dataAsObject()));
            }
        };
        comm.Parameters.put("token", usuario.token);
        comm.Parameters.put("userGuid", usuario.userGuid);
        comm.Parameters.put("deviceId", MiRutaApplication.getAndroidId());
        comm.Parameters.put("taxistaGuid", taxistaGuid);
        comm.execute(CommunicationUtility.GenerateUrl("/Services/TaxistaUbicacion"));
    }

    @Override
    public String toString()
    {
        // Gives "{}" for a user made with the no-arg constructor, or one built from null data,
        // since both leave _data null.
        return _data == null ? "{}" : _data.toString();
    }
}
