/*
 * Stand-in for the app's REST server. The real server is not part of this project; this one
 * answers the API names the app's request classes call, with the JSON shapes their response
 * classes read, and does the work on an in-memory store seeded from seed.json (next to this file,
 * loaded from the classpath).
 *
 * It runs in-process on 127.0.0.1 on the JDK's HttpServer:
 *   user API:  http://127.0.0.1:<port>/<apiName>        (e.g. /login)
 *   admin API: http://127.0.0.1:<port>/admin/<apiName>  (e.g. /admin/adminLogin)
 * Requests are form-encoded or multipart/form-data POSTs (or empty bodies); query-string
 * parameters are read too.
 * Every answer is HTTP 200 with {"result":"OK", ...} or
 * {"result":"error","errorCode":<int>,"errorMessage":"<text>"}; only an unknown API name gets a
 * 404. A successful login sets the cookie connect.sid; every other call needs it.
 *
 * To add an API: register it in UserApis (or a new XxxApis class called from the constructor)
 * with userApi(name, handler) / adminApi(name, handler), or openUserApi for calls that need no
 * login.
 */
package com.valrenex.gps.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String COOKIE_NAME = "connect.sid";
    public static final String ADMIN_PREFIX = "/admin/";

    public static final int ERR_BAD_REQUEST = 400;
    public static final int ERR_NOT_LOGGED_IN = 401;
    public static final int ERR_FORBIDDEN = 403;
    public static final int ERR_NOT_FOUND = 404;
    public static final String NOT_LOGGED_IN = "Not Logged In";

    /** One API call: its form parameters and, unless the API is open, the caller's session. */
    public static final class Call {
        public final String apiName;
        public final Map<String, String> params;
        public final AuthSession session;
        /** The file parts of a multipart form, by part name; their params hold the file names. */
        public final Map<String, byte[]> files = new HashMap<>();
        /** Set by a handler (login) to hand a new session's cookie to the client. */
        AuthSession newSession;
        /** Set by a handler (getFile) to answer these bytes, of that content type, instead of JSON. */
        public byte[] rawAnswer;
        public String rawContentType = "application/octet-stream";

        Call(String apiName, Map<String, String> params, AuthSession session) {
            this.apiName = apiName;
            this.params = params;
            this.session = session;
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The parameter, or an error answer when it is missing or blank. */
        public String require(String name) throws ApiError {
            String value = params.get(name);
            if (value == null || value.trim().isEmpty()) {
                throw new ApiError(ERR_BAD_REQUEST, "Missing parameter " + name);
            }
            return value;
        }

        public boolean flag(String name) {
            String value = params.get(name);
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        }
    }

    /** What a cookie stands for: the signed-in user and the organisation signed in to. */
    public static final class AuthSession {
        public final String sid;
        public final String userId;
        public volatile String orgId;

        AuthSession(String sid, String userId) {
            this.sid = sid;
            this.userId = userId;
        }
    }

    /** Thrown by a handler to answer {"result":"error","errorCode":code,"errorMessage":message}. */
    public static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Does one API call; returns the answer's fields besides "result" (null for none). */
    public interface Handler {
        JsonObject handle(Call call) throws ApiError;
    }

    private static final class Endpoint {
        final boolean needsLogin;
        final Handler handler;

        Endpoint(boolean needsLogin, Handler handler) {
            this.needsLogin = needsLogin;
            this.handler = handler;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Gson gson = new Gson();
    private final Store store;
    private final HttpServer http;
    private final Map<String, Endpoint> userApis = new HashMap<>();
    private final Map<String, Endpoint> adminApis = new HashMap<>();
    private final Map<String, AuthSession> sessions = new ConcurrentHashMap<>();

    private StandInServer(int port, Store store) throws IOException {
        this.store = store;
        UserApis.register(this);
        ContactApis.register(this);
        AdminSignInApis.register(this);
        MessagingApis.register(this);
        AdminApis.register(this);
        AccountApis.register(this);
        TeamEventApis.register(this, CalendarApis.register(this));
        SettingsApis.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with a fresh store from seed.json. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, Store.fromSeed());
    }

    public void stop() {
        http.stop(0);
        sessions.clear();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The value of appconfig_server_base_url for this server. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The value of appconfig_admin_server_base_url for this server. */
    public String adminBaseUrl() {
        return "http://127.0.0.1:" + port() + ADMIN_PREFIX;
    }

    public Store store() {
        return store;
    }

    // ---------------------------------------------------------------------------------------------
    // Registration

    public void userApi(String name, Handler handler) {
        userApis.put(name, new Endpoint(true, handler));
    }

    /** A user API that answers without a login cookie (login itself). */
    public void openUserApi(String name, Handler handler) {
        userApis.put(name, new Endpoint(false, handler));
    }

    public void adminApi(String name, Handler handler) {
        adminApis.put(name, new Endpoint(true, handler));
    }

    public void openAdminApi(String name, Handler handler) {
        adminApis.put(name, new Endpoint(false, handler));
    }

    // ---------------------------------------------------------------------------------------------
    // Sessions

    /** Starts a cookie session for the user; the handler's answer carries its Set-Cookie. */
    public AuthSession newSession(Call call, String userId) {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String sid = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        AuthSession session = new AuthSession(sid, userId);
        sessions.put(sid, session);
        call.newSession = session;
        return session;
    }

    public void endSession(AuthSession session) {
        if (session != null) {
            sessions.remove(session.sid);
        }
    }

    private AuthSession sessionFromCookies(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie",
                Collections.<String>emptyList())) {
            for (String cookie : header.split(";")) {
                int eq = cookie.indexOf('=');
                if (eq > 0 && COOKIE_NAME.equalsIgnoreCase(cookie.substring(0, eq).trim())) {
                    AuthSession session = sessions.get(cookie.substring(eq + 1).trim());
                    if (session != null) {
                        return session;
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, Endpoint> apis = userApis;
            String apiName = path.substring(1);
            if (path.startsWith(ADMIN_PREFIX)) {
                apis = adminApis;
                apiName = path.substring(ADMIN_PREFIX.length());
            }
            Endpoint endpoint = apis.get(apiName);
            if (endpoint == null) {
                send(exchange, 404, error(ERR_NOT_FOUND, "Unknown API " + path));
                return;
            }

            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> files = new HashMap<>();
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                Multipart.parse(contentType, body, params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }

            AuthSession session = sessionFromCookies(exchange);
            if (endpoint.needsLogin && session == null) {
                send(exchange, 200, error(ERR_NOT_LOGGED_IN, NOT_LOGGED_IN));
                return;
            }

            Call call = new Call(apiName, params, session);
            call.files.putAll(files);
            JsonObject answer;
            try {
                JsonObject fields;
                synchronized (store) {
                    fields = endpoint.handler.handle(call);
                }
                answer = new JsonObject();
                answer.addProperty("result", "OK");
                if (fields != null) {
                    for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
                        answer.add(e.getKey(), e.getValue());
                    }
                }
            } catch (ApiError e) {
                answer = error(e.code, e.getMessage());
            }
            if (call.newSession != null) {
                exchange.getResponseHeaders().add("Set-Cookie",
                        COOKIE_NAME + "=" + call.newSession.sid + "; Path=/; HttpOnly");
            }
            if (call.rawAnswer != null) {
                exchange.getResponseHeaders().set("Content-Type", call.rawContentType);
                exchange.sendResponseHeaders(200, call.rawAnswer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(call.rawAnswer);
                }
                return;
            }
            send(exchange, 200, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, error(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "error");
        answer.addProperty("errorCode", code);
        answer.addProperty("errorMessage", message);
        return answer;
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final StandInServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server at " + server.baseUrl() + " (admin " + server.adminBaseUrl() + ")");
    }
}
