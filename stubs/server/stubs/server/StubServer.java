/*
 * StubServer: a stand-in for the taxi app's own server (/Services/*, /AecMvc/Upload, /Files/*,
 * /Content/...) and for Google's geocoder (/maps/api/geocode/json), for development and tests.
 * All state is kept in memory for one run and is seeded at construction from a data file: the
 * system property "stubs.seed", default stubs/server/seed.json relative to the working directory.
 * Every answer is computed from the request and the stored state.
 *
 * Services answer {"success": bool, "message": String, "data": ...} (UTF-8 JSON). The caller of an
 * authenticated service is identified by the "token" field alone. An absent field reads as "".
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    static { System.setProperty("java.awt.headless", "true"); }

    static final String MSG_SESSION = "Sesión inválida, inicie sesión nuevamente";
    static final String MSG_LOGIN = "E-mail o contraseña incorrectos";
    static final String MSG_DEVICE = "Esta cuenta está asociada a otro dispositivo. Use la opción de cambio de dispositivo.";
    static final String MSG_TAKEN = "La carrera ya fue tomada por otro taxista";
    static final String MSG_PENDING = "Su cuenta aún no ha sido aprobada por un administrador";

    static final int DRIVER = 2, CLIENT = 3, ACTIVE = 1, INACTIVE = 2;
    static final int DESCONECTADO = 0, DISPONIBLE = 1, NO_DISPONIBLE = 2, EN_CARRERA = 3;
    static final int EN_ESPERA = 0, FINALIZADA = 3, RECHAZADA_FAV = 32, DOCUMENTACION = 65, EN_CURSO = 69, CANCELADA = 130;
    static final Map<Integer, String> ESTADOS = Map.of(0, "En espera", 1, "Asignada", 3, "Finalizada", 10, "Rechazada",
            32, "Buscando taxista", 65, "Esperando documentación", 69, "En curso", 85, "Recogiendo", 130, "Cancelada", 341, "Abordando");
    static final String[] VEH_FIELDS = {"placa", "marca", "modelo", "tPropiedad", "tOperacion", "tOperacionExpStr", "soat", "soatExpStr",
            "seguroContractual", "seguroContractualExpStr", "seguroExtracontractual", "seguroExtracontractualExpStr", "fileId", "filename"};
    static final Set<String> AUTH_SERVICES = Set.of("cambiopassword", "actualizardatos", "datosusuario", "validartoken", "registrovehiculo",
            "datosvehiculo", "reportarestado", "taxistaubicacion", "solicitarcarrera", "carreracancelar", "carrerasdisponibles",
            "carreraaceptar", "carrerainiciar", "carrerafinalizar", "carreraestado", "carrerasactivas", "pagoslista", "gettarifa",
            "comentarioscalificar", "comentarioslista", "favoritosagregar", "favoritoslista", "favoritosremover", "datospago");
    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    // ---- state -------------------------------------------------------------------------------
    static final class User {
        String guid, email, password, firstName = "", lastName = "", documento = "", phones = "", licencia = "";
        String deviceId; // null = bound to no device yet
        String fileId = "", filename = "", token, direccion = "";
        int tipoDoc, accountType, accountStatus, estadoTaxista = NO_DISPONIBLE;
        Vehicle vehiculo;
        Double lat, lng;
        YearMonth cardExp;
        String cardName, cardNumber;
        final List<String> favoritos = new ArrayList<>();
    }
    static final class Vehicle { int id, tipo, pasajeros; String userGuid; final Map<String, String> f = new LinkedHashMap<>(); }
    static final class Ride {
        int id, estado = EN_ESPERA, distancia, tiempo, pasajeros;
        Integer tipo;
        String cliente, taxista, preferido, oDir, dDir;
        boolean cualquiera;
        double oLat, oLng, dLat, dLng, valor;
    }
    static final class Payment { int id, carreraId, estado = 1; String cliente, taxista; double valor, saldo; LocalDateTime fecha; }
    static final class Comment { int id, calificacion; String cliente, taxista, texto; }
    static final class Upload { String guid, name, type; byte[] bytes; }
    static final class Place { String dir; double lat, lng; }
    record Reply(int status, String type, byte[] body) {}

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<Integer, Ride> rides = new LinkedHashMap<>();
    private final List<Payment> payments = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<Integer, JSONObject> tarifas = new LinkedHashMap<>();
    private final List<Place> places = new ArrayList<>();
    private int vehicleSeq, rideSeq, paymentSeq, commentSeq;
    private byte[] placeholder;

    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(int port) {
        this.port = port;
        Path seed = Paths.get(System.getProperty("stubs.seed", "stubs/server/seed.json"));
        try {
            loadSeed(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo leer la semilla " + seed.toAbsolutePath(), e);
        } catch (Exception e) {
            throw new IllegalStateException("Semilla inválida " + seed.toAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    private void loadSeed(JSONObject seed) throws JSONException {
        JSONArray t = seed.optJSONArray("tarifas");
        for (int i = 0; t != null && i < t.length(); i++) tarifas.put(t.getJSONObject(i).getInt("tipoVehiculo"), t.getJSONObject(i));
        JSONArray d = seed.optJSONArray("direcciones");
        for (int i = 0; d != null && i < d.length(); i++) {
            JSONObject o = d.getJSONObject(i);
            Place p = new Place();
            p.dir = o.getString("direccion"); p.lat = o.getDouble("latitud"); p.lng = o.getDouble("longitud");
            places.add(p);
        }
        JSONArray us = seed.optJSONArray("usuarios");
        for (int i = 0; us != null && i < us.length(); i++) {
            JSONObject o = us.getJSONObject(i);
            User u = new User();
            u.guid = o.getString("userGuid");
            u.email = o.getString("email").trim().toLowerCase(Locale.ROOT);
            u.password = o.getString("password");
            u.firstName = o.optString("firstName", ""); u.lastName = o.optString("lastName", "");
            u.tipoDoc = o.optInt("tipoDoc", 0); u.documento = o.optString("documento", "");
            u.phones = o.optString("phones", ""); u.licencia = o.optString("licencia", "");
            u.accountType = o.getInt("accountType"); u.accountStatus = o.optInt("accountStatus", ACTIVE);
            u.estadoTaxista = o.optInt("estadoTaxista", NO_DISPONIBLE);
            u.deviceId = o.isNull("deviceId") ? null : o.getString("deviceId");
            u.fileId = o.optString("fileId", ""); u.filename = o.optString("filename", "");
            JSONObject v = o.optJSONObject("vehiculo");
            if (v != null) {
                Vehicle veh = new Vehicle();
                veh.id = v.getInt("vehiculoId"); veh.userGuid = u.guid;
                veh.tipo = v.optInt("tipo", 0); veh.pasajeros = v.optInt("pasajeros", 4);
                for (String k : VEH_FIELDS) veh.f.put(k, v.optString(k, ""));
                vehicleSeq = Math.max(vehicleSeq, veh.id);
                u.vehiculo = veh;
            }
            users.put(u.guid, u);
        }
    }

    // ---- lifecycle ----------------------------------------------------------------------------
    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("No se pudo abrir el puerto " + port, e);
        }
        executor = Executors.newFixedThreadPool(8, r -> { Thread th = new Thread(r, "stub-server"); th.setDaemon(true); return th; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** The port actually bound (useful when constructed with port 0). */
    public int getPort() { return server != null ? server.getAddress().getPort() : port; }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        StubServer s = new StubServer(port);
        s.start();
        System.out.println("StubServer escuchando en http://localhost:" + s.getPort() + "/ (semilla: "
                + Paths.get(System.getProperty("stubs.seed", "stubs/server/seed.json")).toAbsolutePath() + ")");
    }

    // ---- HTTP ---------------------------------------------------------------------------------
    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.startsWith("/Services/")) {
                Map<String, String> p = params(ex.getRequestURI().getRawQuery(), body, ctype);
                JSONObject env;
                synchronized (this) { env = service(path.substring("/Services/".length()).toLowerCase(Locale.ROOT), p); }
                reply = env == null ? notFound() : json(env.toString());
            } else if (path.equals("/maps/api/geocode/json")) {
                Map<String, String> p = params(ex.getRequestURI().getRawQuery(), body, ctype);
                // The geocoder route reads only the address parameter, so key, latlng, components,
                // language and region are all ignored in this stub, unlike the Google Geocoding
                // API, which answers REQUEST_DENIED when no valid API key is sent.
                synchronized (this) { reply = json(geocode(p.get("address")).toString()); }
            } else if (path.equalsIgnoreCase("/AecMvc/Upload")) {
                reply = upload(body, ctype);
            } else if (path.startsWith("/Files/UserImage/")) {
                reply = userImage(path.substring("/Files/UserImage/".length()));
            } else if (path.startsWith("/Files/Doc/")) {
                reply = rideDoc(path.substring("/Files/Doc/".length()));
            } else if (path.equals("/Content/Admin/img/placeholders/avatars/default.png")) {
                synchronized (this) { if (placeholder == null) placeholder = Media.placeholderPng(); reply = new Reply(200, "image/png", placeholder); }
            } else {
                reply = notFound();
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "application/json; charset=utf-8",
                    ("{\"success\":false,\"message\":\"Error interno del servidor\",\"data\":null}").getBytes(StandardCharsets.UTF_8));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream os = ex.getResponseBody()) { os.write(reply.body()); }
        } finally {
            ex.close();
        }
    }

    private static Reply json(String text) { return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)); }

    private static Reply notFound() {
        return new Reply(404, "application/json; charset=utf-8",
                "{\"success\":false,\"message\":\"Recurso no encontrado\",\"data\":null}".getBytes(StandardCharsets.UTF_8));
    }

    /** Query-string fields, then url-encoded (or multipart plain) body fields; the first value of a name wins. */
    static Map<String, String> params(String rawQuery, byte[] body, String ctype) {
        Map<String, String> p = new HashMap<>();
        decodeForm(rawQuery, p);
        String ct = ctype == null ? "" : ctype.toLowerCase(Locale.ROOT);
        if (ct.startsWith("multipart/")) {
            for (Media.Part part : Media.multipart(body, ctype))
                if (part.filename == null) p.putIfAbsent(part.name, new String(part.data, StandardCharsets.UTF_8));
        } else if (body.length > 0 && !ct.startsWith("application/json")) {
            decodeForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decodeForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            p.putIfAbsent(urlDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
        }
    }

    private static String urlDecode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    // ---- request helpers ----------------------------------------------------------------------
    private static String str(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
    private static String raw(Map<String, String> p, String k) { String v = p.get(k); return v == null ? "" : v; }

    private static Integer integer(Map<String, String> p, String k) {
        Double d = number(p, k);
        return d == null || d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE ? null : d.intValue();
    }

    private static Double number(Map<String, String> p, String k) {
        try {
            double d = Double.parseDouble(str(p, k).replace(',', '.'));
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) { return null; }
    }

    /** A JSON object from key/value pairs; a null value leaves its key out. */
    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    private static JSONObject envelope(boolean ok, String message, Object data) throws JSONException {
        return obj("success", ok, "message", message, "data", data == null ? JSONObject.NULL : data);
    }
    private static JSONObject ok(Object data, String message) throws JSONException { return envelope(true, message, data); }
    private static JSONObject fail(String message) throws JSONException { return envelope(false, message, null); }

    private User byEmail(String email) {
        String e = email.trim().toLowerCase(Locale.ROOT);
        for (User u : users.values()) if (u.email.equals(e)) return u;
        return null;
    }

    private void newToken(User u) {
        if (u.token != null) sessions.remove(u.token);
        u.token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(u.token, u);
    }

    private Ride ride(Map<String, String> p) { Integer id = integer(p, "carreraId"); return id == null ? null : rides.get(id); }
    private static boolean waiting(Ride r) { return r.estado == EN_ESPERA || r.estado == RECHAZADA_FAV; }
    private static String estadoName(int e) { return ESTADOS.getOrDefault(e, String.valueOf(e)); }

    // ---- services -----------------------------------------------------------------------------
    /** Returns the envelope for one service, or null when the service does not exist. */
    private JSONObject service(String name, Map<String, String> p) throws JSONException {
        switch (name) {
            case "registro": return registro(p);
            case "login": return login(p);
            case "cambiodispositivo": return cambioDispositivo(p);
            case "recuperarpwd": return recuperarPwd(p);
            default: break;
        }
        if (!AUTH_SERVICES.contains(name)) return null;
        User me = sessions.get(str(p, "token"));
        if (me == null) return fail(MSG_SESSION);
        switch (name) {
            case "cambiopassword": return cambioPassword(me, p);
            case "actualizardatos": return actualizarDatos(me, p);
            case "datosusuario": {
                User u = str(p, "guid").isEmpty() ? me : users.get(str(p, "guid"));
                return u == null ? fail("El usuario no existe") : ok(userJson(u, false), "");
            }
            case "validartoken": return ok(userJson(me, false), "Sesión válida");
            case "registrovehiculo": return registroVehiculo(me, p);
            case "datosvehiculo": {
                User u = str(p, "guid").isEmpty() ? me : users.get(str(p, "guid"));
                if (u == null) return fail("El usuario no existe");
                return u.vehiculo == null ? fail("El usuario no tiene un vehículo registrado") : ok(vehJson(u.vehiculo), "");
            }
            case "reportarestado": return reportarEstado(me, p);
            case "taxistaubicacion": {
                User t = users.get(str(p, "taxistaGuid"));
                if (t == null || t.accountType != DRIVER) return fail("El taxista no existe");
                return t.lat == null ? fail("El taxista aún no ha reportado su ubicación") : ok(ubicacion(t.lat, t.lng, t.direccion), "");
            }
            case "solicitarcarrera": return solicitarCarrera(me, p);
            case "carreracancelar": return carreraCancelar(me, p);
            case "carrerasdisponibles": return carrerasDisponibles(me, p);
            case "carreraaceptar": return carreraAceptar(me, p);
            case "carrerainiciar": return carreraIniciar(me, p);
            case "carrerafinalizar": return carreraFinalizar(me, p);
            case "carreraestado": {
                Ride r = ride(p);
                return r == null ? fail("La carrera no existe") : ok(r.estado, estadoName(r.estado));
            }
            case "carrerasactivas": {
                JSONArray a = new JSONArray();
                for (Ride r : rides.values())
                    if ((me.guid.equals(r.cliente) || me.guid.equals(r.taxista)) && r.taxista != null
                            && r.estado != FINALIZADA && r.estado != CANCELADA) a.put(rideJson(r));
                return ok(a, "");
            }
            case "pagoslista": return pagosLista(me, p);
            case "gettarifa": {
                Integer tipo = integer(p, "tipoVehiculo");
                JSONObject t = tipo == null ? null : tarifas.get(tipo);
                return t == null ? fail("No hay tarifa para ese tipo de vehículo") : ok(new JSONObject(t.toString()), "");
            }
            case "comentarioscalificar": return calificar(me, p);
            case "comentarioslista": return comentariosLista(me, p);
            case "favoritosagregar": return favoritos(me, p, true);
            case "favoritosremover": return favoritos(me, p, false);
            case "favoritoslista": return ok(favoritosJson(me), "");
            case "datospago": return datosPago(me, p);
            default: return null;
        }
    }

    private JSONObject registro(Map<String, String> p) throws JSONException {
        String email = str(p, "email").toLowerCase(Locale.ROOT), pwd = raw(p, "password");
        Integer type = integer(p, "accountType");
        if (type == null || (type != DRIVER && type != CLIENT)) return fail("Tipo de cuenta inválido: debe ser taxista (2) o cliente (3)");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail("El e-mail no es válido");
        if (pwd.isEmpty()) return fail("Debe indicar una contraseña");
        if (byEmail(email) != null) return fail("El e-mail ya está registrado");
        Integer tipoDoc = integer(p, "tipoDoc");
        if (p.containsKey("tipoDoc") && (tipoDoc == null || tipoDoc < 1 || tipoDoc > 4)) return fail("Tipo de documento inválido");
        User u = new User();
        u.guid = UUID.randomUUID().toString();
        u.email = email; u.password = pwd; u.accountType = type;
        u.accountStatus = type == DRIVER ? INACTIVE : ACTIVE;
        u.estadoTaxista = NO_DISPONIBLE;
        u.deviceId = str(p, "deviceId");
        u.tipoDoc = tipoDoc == null ? 0 : tipoDoc;
        u.firstName = str(p, "firstName"); u.lastName = str(p, "lastName"); u.documento = str(p, "documento");
        u.phones = str(p, "phones"); u.licencia = str(p, "licencia");
        setFile(u, p);
        users.put(u.guid, u);
        newToken(u);
        return ok(userJson(u, true), type == DRIVER
                ? "Registro exitoso. Su cuenta será activada cuando un administrador apruebe sus documentos."
                : "Registro exitoso");
    }

    private void setFile(User u, Map<String, String> p) {
        if (p.containsKey("fileId")) {
            u.fileId = str(p, "fileId");
            Upload up = uploads.get(u.fileId);
            u.filename = p.containsKey("filename") ? str(p, "filename") : up != null ? up.name : "";
        } else if (p.containsKey("filename")) {
            u.filename = str(p, "filename");
        }
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        User u = byEmail(str(p, "email"));
        if (u == null || !u.password.equals(raw(p, "password"))) return fail(MSG_LOGIN);
        String device = str(p, "deviceId");
        if (u.deviceId != null && !u.deviceId.equals(device)) return fail(MSG_DEVICE);
        u.deviceId = device;
        newToken(u);
        return ok(userJson(u, true), u.accountStatus == ACTIVE ? "Bienvenido" : "Bienvenido. " + MSG_PENDING);
    }

    private JSONObject cambioDispositivo(Map<String, String> p) throws JSONException {
        User u = byEmail(str(p, "email"));
        if (u == null || !u.password.equals(raw(p, "password"))) return fail(MSG_LOGIN);
        u.deviceId = str(p, "deviceId");
        if (u.token != null) sessions.remove(u.token); // the session of the old device ends
        u.token = null;
        return ok(userJson(u, false), "El dispositivo fue actualizado. Ya puede iniciar sesión en este dispositivo.");
    }

    private JSONObject recuperarPwd(Map<String, String> p) throws JSONException {
        User u = byEmail(str(p, "email"));
        if (u == null) return fail("No existe una cuenta con ese e-mail");
        String code = UUID.randomUUID().toString().substring(0, 8);
        System.out.println("---- correo (no enviado) ----\nPara: " + u.email + "\nAsunto: Recuperación de contraseña\n\nHola "
                + u.firstName + ", use el código " + code + " para restablecer su contraseña.\n-----------------------------");
        return ok(null, "Se envió un correo a " + u.email + " con las instrucciones para recuperar su contraseña");
    }

    private JSONObject cambioPassword(User me, Map<String, String> p) throws JSONException {
        if (!me.password.equals(raw(p, "password"))) return fail("La contraseña actual no es correcta");
        if (raw(p, "newpwd").isEmpty()) return fail("La nueva contraseña no puede estar vacía");
        me.password = raw(p, "newpwd");
        return ok(null, "La contraseña fue cambiada");
    }

    private JSONObject actualizarDatos(User me, Map<String, String> p) throws JSONException {
        Integer tipoDoc = integer(p, "tipoDoc");
        if (p.containsKey("tipoDoc") && (tipoDoc == null || tipoDoc < 1 || tipoDoc > 4)) return fail("Tipo de documento inválido");
        if (tipoDoc != null) me.tipoDoc = tipoDoc;
        if (p.containsKey("firstName")) me.firstName = str(p, "firstName");
        if (p.containsKey("lastName")) me.lastName = str(p, "lastName");
        if (p.containsKey("documento")) me.documento = str(p, "documento");
        if (p.containsKey("phones")) me.phones = str(p, "phones");
        if (p.containsKey("licencia")) me.licencia = str(p, "licencia");
        setFile(me, p);
        return ok(userJson(me, false), "Datos actualizados");
    }

    private JSONObject registroVehiculo(User me, Map<String, String> p) throws JSONException {
        if (me.accountType != DRIVER) return fail("Solo los taxistas pueden registrar un vehículo");
        String placa = str(p, "placa").toUpperCase(Locale.ROOT);
        if (placa.isEmpty()) return fail("Debe indicar la placa del vehículo");
        Integer tipo = integer(p, "tipo"), pasajeros = integer(p, "pasajeros");
        if (tipo == null || tipo < 1 || tipo > 5) return fail("Tipo de vehículo inválido");
        if (pasajeros == null || pasajeros < 1) return fail("Número de pasajeros inválido");
        for (User u : users.values())
            if (u != me && u.vehiculo != null && u.vehiculo.f.get("placa").replace(" ", "").equalsIgnoreCase(placa.replace(" ", "")))
                return fail("La placa " + placa + " ya está registrada por otro taxista");
        Vehicle v = me.vehiculo != null ? me.vehiculo : new Vehicle();
        if (v.id == 0) v.id = ++vehicleSeq;
        v.userGuid = me.guid; v.tipo = tipo; v.pasajeros = pasajeros;
        for (String k : VEH_FIELDS) v.f.put(k, str(p, k));
        v.f.put("placa", placa);
        Upload up = uploads.get(v.f.get("fileId"));
        if (up != null && !p.containsKey("filename")) v.f.put("filename", up.name);
        me.vehiculo = v;
        return ok(vehJson(v), "Vehículo registrado");
    }

    private JSONObject reportarEstado(User me, Map<String, String> p) throws JSONException {
        Double lat = number(p, "latitud"), lng = number(p, "longitud");
        Integer estado = integer(p, "estado");
        if (lat == null || lng == null || Math.abs(lat) > 90 || Math.abs(lng) > 180) return fail("Ubicación inválida");
        if (estado == null || estado < DESCONECTADO || estado > EN_CARRERA) return fail("Estado de taxista inválido");
        me.lat = lat; me.lng = lng; me.direccion = str(p, "direccion"); me.estadoTaxista = estado;
        return ok(userJson(me, false), "Estado reportado");
    }

    private JSONObject solicitarCarrera(User me, Map<String, String> p) throws JSONException {
        if (me.accountType != CLIENT) return fail("Solo los clientes pueden solicitar una carrera");
        Double oLat = number(p, "origenLatitud"), oLng = number(p, "origenLongitud");
        Double dLat = number(p, "destinoLatitud"), dLng = number(p, "destinoLongitud");
        if (oLat == null || oLng == null) return fail("El origen de la carrera no es válido");
        if (dLat == null || dLng == null) return fail("El destino de la carrera no es válido");
        Integer pasajeros = p.containsKey("pasajeros") ? integer(p, "pasajeros") : Integer.valueOf(1);
        if (pasajeros == null || pasajeros < 1) return fail("Número de pasajeros inválido");
        Integer tipo = null;
        if (!str(p, "tipoVehiculo").isEmpty()) {
            tipo = integer(p, "tipoVehiculo");
            if (tipo == null || tipo < 0 || tipo > 5) return fail("Tipo de vehículo inválido");
            if (tipo == 0) tipo = null;
        }
        String preferido = str(p, "taxistaPreferido");
        if (!preferido.isEmpty()) {
            User t = users.get(preferido);
            if (t == null || t.accountType != DRIVER) return fail("El taxista preferido no existe");
        }
        boolean cualquiera = !str(p, "cualquierTaxista").equalsIgnoreCase("false");
        if (!cualquiera && preferido.isEmpty()) return fail("Debe indicar un taxista preferido o permitir cualquier taxista");
        Ride r = new Ride();
        r.id = ++rideSeq;
        r.cliente = me.guid; r.preferido = preferido.isEmpty() ? null : preferido; r.cualquiera = cualquiera;
        r.oLat = oLat; r.oLng = oLng; r.oDir = str(p, "origenDireccion");
        r.dLat = dLat; r.dLng = dLng; r.dDir = str(p, "destinoDireccion");
        r.pasajeros = pasajeros; r.tipo = tipo;
        rides.put(r.id, r);
        return ok(rideJson(r), "Carrera solicitada, buscando taxista");
    }

    private JSONObject carreraCancelar(User me, Map<String, String> p) throws JSONException {
        Ride r = ride(p);
        if (r == null) return fail("La carrera no existe");
        if (!me.guid.equals(r.cliente)) return fail("Solo el cliente que solicitó la carrera puede cancelarla");
        if (r.estado == FINALIZADA) return fail("La carrera ya finalizó y no se puede cancelar");
        if (r.estado == CANCELADA) return fail("La carrera ya estaba cancelada");
        r.estado = CANCELADA;
        User t = r.taxista == null ? null : users.get(r.taxista);
        if (t != null && t.estadoTaxista == EN_CARRERA) t.estadoTaxista = DISPONIBLE;
        return ok(rideJson(r), "Carrera cancelada");
    }

    /** Why this driver may not take this waiting ride, or null when he may. */
    private static String cannotTake(User d, Ride r) {
        if (!r.cualquiera && !d.guid.equals(r.preferido)) return "Esta carrera fue solicitada a otro taxista";
        if (r.tipo != null && (d.vehiculo == null || d.vehiculo.tipo != r.tipo)) return "Esta carrera requiere otro tipo de vehículo";
        return null;
    }

    private JSONObject carrerasDisponibles(User me, Map<String, String> p) throws JSONException {
        if (me.accountType != DRIVER) return fail("Solo los taxistas pueden consultar carreras disponibles");
        if (me.accountStatus != ACTIVE) return fail(MSG_PENDING);
        Double lat = number(p, "latitud"), lng = number(p, "longitud");
        Integer cantidad = integer(p, "cantidad");
        int max = cantidad == null || cantidad <= 0 ? 10 : cantidad;
        List<Ride> list = new ArrayList<>();
        for (Ride r : rides.values()) if (waiting(r) && cannotTake(me, r) == null) list.add(r);
        if (lat != null && lng != null)
            list.sort(Comparator.comparingDouble((Ride r) -> distance(lat, lng, r.oLat, r.oLng)).thenComparingInt(r -> r.id));
        JSONArray a = new JSONArray();
        for (int i = 0; i < list.size() && i < max; i++) a.put(rideJson(list.get(i)));
        return ok(a, list.isEmpty() ? "No hay carreras disponibles" : "");
    }

    private JSONObject carreraAceptar(User me, Map<String, String> p) throws JSONException {
        if (me.accountType != DRIVER) return fail("Solo los taxistas pueden aceptar carreras");
        if (me.accountStatus != ACTIVE) return fail(MSG_PENDING);
        Ride r = ride(p);
        if (r == null) return fail("La carrera no existe");
        if (!waiting(r)) {
            if (me.guid.equals(r.taxista)) return fail("Usted ya aceptó esta carrera");
            if (r.taxista != null && r.estado != CANCELADA) return fail(MSG_TAKEN);
            return fail("La carrera ya no está disponible (" + estadoName(r.estado) + ")");
        }
        String why = cannotTake(me, r);
        if (why != null) return fail(why);
        r.taxista = me.guid;
        r.estado = DOCUMENTACION;
        me.estadoTaxista = EN_CARRERA;
        return ok(rideJson(r), "Carrera aceptada");
    }

    private JSONObject carreraIniciar(User me, Map<String, String> p) throws JSONException {
        Ride r = ride(p);
        if (r == null) return fail("La carrera no existe");
        if (!me.guid.equals(r.taxista)) return fail("La carrera no está asignada a usted");
        if (r.estado != DOCUMENTACION) return fail("La carrera no se puede iniciar en su estado actual (" + estadoName(r.estado) + ")");
        r.estado = EN_CURSO;
        return ok(rideJson(r), "Carrera iniciada");
    }

    private JSONObject carreraFinalizar(User me, Map<String, String> p) throws JSONException {
        Ride r = ride(p);
        if (r == null) return fail("La carrera no existe");
        if (!me.guid.equals(r.taxista)) return fail("La carrera no está asignada a usted");
        if (r.estado != EN_CURSO) return fail("La carrera no está en curso (" + estadoName(r.estado) + ")");
        Double distancia = number(p, "distancia"), tiempo = number(p, "tiempo"), valor = number(p, "valor");
        if (distancia == null || tiempo == null || valor == null || distancia < 0 || tiempo < 0 || valor < 0)
            return fail("Distancia, tiempo o valor inválidos");
        r.distancia = (int) Math.round(distancia);
        r.tiempo = (int) Math.round(tiempo);
        r.valor = valor;
        r.estado = FINALIZADA;
        Payment pay = new Payment();
        pay.id = ++paymentSeq; pay.carreraId = r.id; pay.cliente = r.cliente; pay.taxista = r.taxista;
        pay.valor = valor; pay.saldo = valor; pay.fecha = LocalDateTime.now();
        payments.add(pay);
        me.estadoTaxista = DISPONIBLE;
        return ok(rideJson(r), "Carrera finalizada. Valor: " + pesos(valor));
    }

    private JSONObject pagosLista(User me, Map<String, String> p) throws JSONException {
        Integer estado = str(p, "estado").isEmpty() ? null : integer(p, "estado");
        if (!str(p, "estado").isEmpty() && (estado == null || estado < 1 || estado > 2)) return fail("Estado de pago inválido");
        Integer page = integer(p, "pageNumber"), size = integer(p, "pageSize");
        int pg = page == null || page < 1 ? 1 : page, sz = size == null || size < 1 ? 10 : Math.min(size, 100);
        List<Payment> mine = new ArrayList<>();
        for (int i = payments.size() - 1; i >= 0; i--) { // newest first
            Payment x = payments.get(i);
            if ((me.guid.equals(x.taxista) || me.guid.equals(x.cliente)) && (estado == null || x.estado == estado)) mine.add(x);
        }
        JSONArray a = new JSONArray();
        for (int i = (pg - 1) * sz; i < mine.size() && i < pg * sz; i++) {
            Payment x = mine.get(i);
            Ride r = rides.get(x.carreraId);
            a.put(obj("pagoId", x.id, "tipo", me.guid.equals(x.taxista) ? 1 : 2, "fechaStr", x.fecha.format(FECHA),
                    "carreraId", x.carreraId, "clienteGuid", x.cliente, "taxistaGuid", x.taxista, "estado", x.estado,
                    "valor", x.valor, "saldo", x.saldo, "taxista", userJson(x.taxista), "cliente", userJson(x.cliente),
                    "carrera", r == null ? null : rideJson(r)));
        }
        JSONObject env = ok(a, "");
        env.put("results", mine.size());
        return env;
    }

    private JSONObject calificar(User me, Map<String, String> p) throws JSONException {
        if (me.accountType != CLIENT) return fail("Solo los clientes pueden calificar a un taxista");
        User t = users.get(str(p, "taxistaGuid"));
        if (t == null || t.accountType != DRIVER) return fail("El taxista no existe");
        Integer cal = integer(p, "calificacion");
        if (cal == null || cal < 1 || cal > 5) return fail("La calificación debe estar entre 1 y 5");
        Comment c = new Comment();
        c.id = ++commentSeq; c.cliente = me.guid; c.taxista = t.guid; c.calificacion = cal; c.texto = str(p, "texto");
        comments.add(c);
        return ok(commentJson(c), "Gracias por su calificación");
    }

    private JSONObject comentariosLista(User me, Map<String, String> p) throws JSONException {
        Integer page = integer(p, "pageNumber");
        int pg = page == null || page < 1 ? 1 : page;
        List<Comment> mine = new ArrayList<>();
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment c = comments.get(i);
            if (me.accountType == DRIVER ? me.guid.equals(c.taxista) : me.guid.equals(c.cliente)) mine.add(c);
        }
        JSONArray a = new JSONArray();
        for (int i = (pg - 1) * 10; i < mine.size() && i < pg * 10; i++) a.put(commentJson(mine.get(i)));
        JSONObject env = ok(a, "");
        env.put("results", mine.size());
        return env;
    }

    private JSONObject favoritos(User me, Map<String, String> p, boolean add) throws JSONException {
        String guid = str(p, "driverGuid");
        if (add) {
            User d = users.get(guid);
            if (d == null || d.accountType != DRIVER) return fail("El usuario indicado no es un taxista");
            if (me.favoritos.contains(guid)) return ok(favoritosJson(me), "El taxista ya estaba en sus favoritos");
            me.favoritos.add(guid);
            return ok(favoritosJson(me), "Taxista agregado a favoritos");
        }
        if (!me.favoritos.remove(guid)) return fail("El taxista no está en sus favoritos");
        return ok(favoritosJson(me), "Taxista removido de favoritos");
    }

    private JSONArray favoritosJson(User me) throws JSONException {
        JSONArray a = new JSONArray();
        for (String g : me.favoritos) if (users.containsKey(g)) a.put(userJson(users.get(g), false));
        return a;
    }

    private static final Pattern EXP = Pattern.compile("(\\d{1,2})\\s*/\\s*(\\d{2}|\\d{4})");

    private JSONObject datosPago(User me, Map<String, String> p) throws JSONException {
        Matcher m = EXP.matcher(str(p, "expirationDate"));
        int month = m.matches() ? Integer.parseInt(m.group(1)) : 0;
        if (month < 1 || month > 12) return fail("La fecha de expiración no es válida (use MM/aa o MM/aaaa)");
        int year = Integer.parseInt(m.group(2));
        if (m.group(2).length() == 2) year += 2000;
        String number = str(p, "number").replaceAll("[\\s-]", "");
        if (number.isEmpty()) return fail("Debe indicar el número de la tarjeta");
        me.cardExp = YearMonth.of(year, month);
        me.cardName = str(p, "name");
        me.cardNumber = number;
        int status = paymentStatus(me);
        return ok(userJson(me, false), status == 3 ? "Datos de pago guardados. La tarjeta está vencida"
                : status == 4 ? "Datos de pago guardados. La tarjeta está próxima a vencer" : "Datos de pago guardados");
    }

    /** 0 None, 1 Active, 3 Expired (end of the month already past), 4 ToExpire (ends within a month). */
    private static int paymentStatus(User u) {
        if (u.cardExp == null) return 0;
        LocalDateTime end = u.cardExp.plusMonths(1).atDay(1).atStartOfDay(), now = LocalDateTime.now();
        if (!now.isBefore(end)) return 3;
        return end.isAfter(now.plusMonths(1)) ? 1 : 4;
    }

    // ---- JSON shapes --------------------------------------------------------------------------
    private JSONObject userJson(String guid) throws JSONException {
        User u = guid == null ? null : users.get(guid);
        return u == null ? null : userJson(u, false);
    }

    private JSONObject userJson(User u, boolean withToken) throws JSONException {
        Upload up = uploads.get(u.fileId);
        int votos = 0, suma = 0;
        for (Comment c : comments) if (u.guid.equals(c.taxista)) { votos++; suma += c.calificacion; }
        return obj("userGuid", u.guid, "email", u.email, "name", u.email, "firstName", u.firstName, "lastName", u.lastName,
                "tipoDoc", u.tipoDoc > 0 ? u.tipoDoc : null, "documento", u.documento, "phones", u.phones, "licencia", u.licencia,
                "accountType", u.accountType, "accountStatus", u.accountStatus, "estadoTaxista", u.estadoTaxista,
                "deviceId", u.deviceId, "fileId", u.fileId, "filename", u.filename,
                "contentType", up == null ? null : up.type, "contentLength", up == null ? null : (long) up.bytes.length,
                "vehiculoId", u.vehiculo == null ? 0 : u.vehiculo.id, "vehiculo", u.vehiculo == null ? null : vehJson(u.vehiculo),
                "paymenInfoStatus", paymentStatus(u), "calificacion", votos == 0 ? 0.0 : Math.round(100.0 * suma / votos) / 100.0,
                "votos", votos, "token", withToken ? u.token : null);
    }

    private static JSONObject vehJson(Vehicle v) throws JSONException {
        JSONObject o = obj("vehiculoId", v.id, "userGuid", v.userGuid, "tipo", v.tipo, "pasajeros", v.pasajeros);
        for (Map.Entry<String, String> e : v.f.entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }

    private static JSONObject ubicacion(double lat, double lng, String dir) throws JSONException {
        return obj("latitud", lat, "longitud", lng, "direccion", dir == null ? "" : dir);
    }

    private JSONObject rideJson(Ride r) throws JSONException {
        return obj("carreraId", r.id, "clienteGuid", r.cliente, "taxistaGuid", r.taxista, "taxistaPreferido", r.preferido,
                "cualquierTaxista", r.cualquiera, "origen", ubicacion(r.oLat, r.oLng, r.oDir), "destino", ubicacion(r.dLat, r.dLng, r.dDir),
                "estado", r.estado, "distancia", r.distancia, "tiempo", r.tiempo, "tiempoStr", tiempoStr(r.tiempo), "valor", r.valor,
                "pasajeros", r.pasajeros, "tipoVehiculo", r.tipo, "fileId", String.valueOf(r.id), "filename", r.id + ".pdf",
                "cliente", userJson(r.cliente), "taxista", userJson(r.taxista));
    }

    private static String tiempoStr(int minutes) { return String.format("%02d:%02d:00", minutes / 60, minutes % 60); }

    private JSONObject commentJson(Comment c) throws JSONException {
        return obj("comentarioId", c.id, "clienteGuid", c.cliente, "taxistaGuid", c.taxista, "calificacion", c.calificacion,
                "texto", c.texto, "cliente", userJson(c.cliente), "taxista", userJson(c.taxista));
    }

    // ---- geocoder -----------------------------------------------------------------------------
    private static final Pattern LATLNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");

    private JSONObject geocode(String address) throws JSONException {
        List<Place> found = new ArrayList<>();
        Matcher m = LATLNG.matcher(address == null ? "" : address);
        // A request that sends latlng or components but no address gets INVALID_REQUEST here,
        // unlike the Google Geocoding API, which reverse-geocodes a latlng parameter and accepts
        // components without an address.
        if (address == null || address.trim().isEmpty()) {
            return obj("status", "INVALID_REQUEST", "results", new JSONArray());
        } else if (m.matches()) {
            double lat = Double.parseDouble(m.group(1)), lng = Double.parseDouble(m.group(2));
            Place best = null;
            for (Place pl : places) if (best == null || distance(lat, lng, pl.lat, pl.lng) < distance(lat, lng, best.lat, best.lng)) best = pl;
            if (best != null) found.add(best);
        } else {
            // Text lookup here only matches seeded places whose address holds every word of the
            // query, compared as whole lower-case words without accents. The Google service
            // geocodes addresses worldwide and can return partial matches, which it marks with
            // partial_match.
            List<String> words = words(address);
            for (Place pl : places) if (!words.isEmpty() && words(pl.dir).containsAll(words)) found.add(pl);
        }
        JSONArray results = new JSONArray();
        for (Place pl : found)
            results.put(obj("formatted_address", pl.dir, "geometry", obj("location", obj("lat", pl.lat, "lng", pl.lng))));
        return obj("status", found.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
    }

    /** Lower-case, accent-free words (letters and digits) of a text. */
    static List<String> words(String s) {
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String w : n.split("[^\\p{L}\\p{N}]+")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- files --------------------------------------------------------------------------------
    private Reply upload(byte[] body, String ctype) throws JSONException {
        if (ctype == null || !ctype.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
            return new Reply(400, "application/json; charset=utf-8", "[]".getBytes(StandardCharsets.UTF_8));
        JSONArray a = new JSONArray();
        for (Media.Part part : Media.multipart(body, ctype)) {
            if (part.filename == null) continue;
            Upload up = new Upload();
            up.guid = UUID.randomUUID().toString();
            int dot = part.filename.lastIndexOf('.');
            String ext = dot >= 0 && part.filename.length() - dot <= 10 ? part.filename.substring(dot).toLowerCase(Locale.ROOT) : "";
            up.name = up.guid + (ext.matches("\\.[a-z0-9]+") ? ext : "");
            up.type = part.type;
            up.bytes = part.data;
            synchronized (this) { uploads.put(up.guid, up); }
            a.put(obj("guid", up.guid, "name", up.name, "size", (long) up.bytes.length, "type", up.type));
        }
        return json(a.toString());
    }

    private static final Pattern CROP = Pattern.compile("(.+)\\.crop(\\d{1,4})x(\\d{1,4})\\.jpg");

    private Reply userImage(String file) throws IOException {
        Matcher m = CROP.matcher(file);
        if (!m.matches()) return notFound();
        int w = Integer.parseInt(m.group(2)), h = Integer.parseInt(m.group(3));
        if (w < 1 || h < 1 || w > 1024 || h > 1024) return notFound();
        byte[] src = null;
        synchronized (this) {
            Upload up = uploads.get(m.group(1));
            if (up != null) src = up.bytes;
        }
        byte[] jpg = src == null ? null : Media.cropJpeg(src, w, h);
        return jpg == null ? notFound() : new Reply(200, "image/jpeg", jpg);
    }

    private Reply rideDoc(String file) {
        Matcher m = Pattern.compile("(\\d{1,9})\\.pdf").matcher(file);
        if (!m.matches()) return notFound();
        List<String> lines = new ArrayList<>();
        synchronized (this) {
            Ride r = rides.get(Integer.parseInt(m.group(1)));
            if (r == null) return notFound();
            User c = users.get(r.cliente), t = r.taxista == null ? null : users.get(r.taxista);
            lines.add("Carrera No. " + r.id);
            lines.add("Estado: " + estadoName(r.estado));
            lines.add("Origen: " + r.oDir + " (" + r.oLat + ", " + r.oLng + ")");
            lines.add("Destino: " + r.dDir + " (" + r.dLat + ", " + r.dLng + ")");
            lines.add(String.format(Locale.ROOT, "Distancia: %.1f km (%d m)", r.distancia / 1000.0, r.distancia));
            lines.add("Tiempo: " + tiempoStr(r.tiempo) + " (" + r.tiempo + " min)");
            lines.add("Valor: " + pesos(r.valor));
            lines.add("Pasajeros: " + r.pasajeros);
            lines.add("Cliente: " + (c == null ? "" : (c.firstName + " " + c.lastName + " <" + c.email + ">").trim()));
            lines.add("Taxista: " + (t == null ? "sin asignar" : (t.firstName + " " + t.lastName + " <" + t.email + ">").trim()
                    + (t.vehiculo == null ? "" : ", placa " + t.vehiculo.f.get("placa"))));
            lines.add("Generado: " + LocalDateTime.now().format(FECHA));
        }
        return new Reply(200, "application/pdf", Media.pdf("Resumen de carrera", lines));
    }

    static String pesos(double v) { return "$ " + String.format(Locale.ROOT, "%,.0f", v).replace(',', '.'); }
}
