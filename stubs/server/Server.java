/*
 * Stands in for the app's backend, which is not part of the project: an HTTP server on 127.0.0.1
 * with in-memory state, for tests and local runs.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend stand-in.
 * <p>
 * Wire: {@code POST /api/{method}} with a UTF-8 form body answers
 * {@code {"response":{"result":bool,"failureMessage":str,"data":..}}}; on failure failureMessage is
 * also put at the top level, on success it is left out at both levels. Every request carries
 * {@code token} (app token), {@code authHash} (signed-in user, if any) and {@code deviceId}.
 * {@code GET /files/{id}} serves stored uploads. An unknown method answers 404 with result false.
 * <p>
 * Adding an area: a class with {@code static void register(Server s)} that calls
 * {@code s.register("method", c -> ...)} for each method, listed in {@link #registerAreas()}.
 * {@code s.handler("method")} gives the current handler, so an area can wrap another's method
 * (e.g. record a visit, then call the old getUserGeneralInfo).
 * <ul>
 * <li>A handler returns the "data" value: JsonElement, Map, List, String, Number or any object
 * (serialised by Gson), null for none. {@code Server.reply(data).with("hasNextPage", true)} adds
 * keys next to data inside "response".</li>
 * <li>{@code throw new Server.Failure("Русский текст")} answers result false;
 * {@code new Failure(msg, data)} also sends data (e.g. an empty list).</li>
 * <li>{@link Call}: param(name), params(name) (all values of a repeated key), intParam(name, def),
 * longParam(name, def), boolParam(name), caller() (the account of authHash, or null), me() (the
 * caller or a Failure "Требуется авторизация"), store(). Uploads arrive base64 in "file":
 * {@code store.putBase64(c.param("file"))}.</li>
 * <li>{@link Store} (requests run one at a time under its lock): newAccount(), byId, byIncrementId,
 * byEmail, byAuthHash, bySocialId, accounts(); userJson(account, own) and dataJson(target, viewer)
 * give the app's User and Data shapes; putFile/putBase64 then fileUrl(id) for absolute URLs;
 * push(to, from, type, message) records a push_msg for the recipient and
 * {@code server.store.takePushes(userId)} hands the pending ones to the host. {@link Account} holds
 * the shared user model (public fields, including the getCountPushes counters, friendIds,
 * giftsCount, verified, coins).</li>
 * </ul>
 * The app token is issued and kept (Store.appTokenValid) but not required by the dispatch.
 */
public class Server {

    /** A method of the API. */
    public interface Handler {
        Object handle(Call c);
    }

    /** Answers result false with a message the app may show. */
    public static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient Object data;

        public Failure(String message) {
            this(message, null);
        }

        public Failure(String message, Object data) {
            super(message);
            this.data = data;
        }
    }

    /** Data plus extra keys of "response" (page, hasNextPage, nextPage...). */
    public static class Reply {
        final Object data;
        final Map<String, Object> extra = new LinkedHashMap<>();

        Reply(Object data) {
            this.data = data;
        }

        public Reply with(String key, Object value) {
            extra.put(key, value);
            return this;
        }
    }

    public static Reply reply(Object data) {
        return new Reply(data);
    }

    /** One request: its parameters and the signed-in caller. */
    public static class Call {
        public final String method;
        private final Map<String, List<String>> form;
        private final Store store;
        private final Account caller;

        Call(String method, Map<String, List<String>> form, Store store) {
            this.method = method;
            this.form = form;
            this.store = store;
            caller = store.byAuthHash(param("authHash"));
            if (caller != null) {
                caller.lastSeen = System.currentTimeMillis();
                if (param("deviceId") != null && !param("deviceId").isEmpty()) caller.deviceId = param("deviceId");
            }
        }

        public String param(String name) {
            List<String> v = form.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public List<String> params(String name) {
            List<String> v = form.get(name);
            return v == null ? Collections.<String>emptyList() : v;
        }

        public int intParam(String name, int def) {
            return (int) longParam(name, def);
        }

        public long longParam(String name, long def) {
            String v = param(name);
            try {
                return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new Failure("Неверное значение параметра " + name);
            }
        }

        public boolean boolParam(String name) {
            return "true".equalsIgnoreCase(param(name));
        }

        public Account caller() {
            return caller;
        }

        public Account me() {
            if (caller == null) throw new Failure("Требуется авторизация");
            return caller;
        }

        public Store store() {
            return store;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final HttpServer http;
    public final Store store = new Store();

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static Server start(int port) {
        try {
            return new Server(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Server(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::api);
        http.createContext("/files/", this::file);
        store.baseUrl = baseUrl();
        registerAreas();
        http.start();
    }

    /** The areas of the API; add one line per new area. */
    private void registerAreas() {
        Auth.register(this);
        Photos.register(this);
        People.register(this);
        Friends.register(this);
        Messages.register(this);
        Billing.register(this);
        Rating.register(this);
        Shop.register(this);
        Settings.register(this);
        Gifts.register(this);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void register(String method, Handler handler) {
        handlers.put(method, handler);
    }

    public synchronized Handler handler(String method) {
        return handlers.get(method);
    }

    public static void main(String[] args) {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.baseUrl());
    }

    private void api(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/api/".length());
        Handler h = handler(method);
        int status = 200;
        JsonObject answer;
        if (!"POST".equals(ex.getRequestMethod())) {
            status = 405;
            answer = envelope(false, "Нужен POST", null, null);
        } else if (h == null) {
            status = 404;
            answer = envelope(false, "Неизвестный метод " + method, null, null);
        } else {
            Map<String, List<String>> form = parseForm(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8));
            synchronized (store) {
                try {
                    Object data = h.handle(new Call(method, form, store));
                    answer = data instanceof Reply ? envelope(true, null, ((Reply) data).data, ((Reply) data).extra)
                            : envelope(true, null, data, null);
                } catch (Failure f) {
                    answer = envelope(false, f.getMessage(), f.data, null);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 500;
                    answer = envelope(false, "Ошибка сервера", null, null);
                }
            }
        }
        send(ex, status, "application/json; charset=UTF-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The one place the answer envelope is built. */
    private JsonObject envelope(boolean ok, String message, Object data, Map<String, Object> extra) {
        JsonObject response = new JsonObject();
        response.addProperty("result", ok);
        if (!ok) response.addProperty("failureMessage", message);
        if (data != null) response.add("data", gson.toJsonTree(data));
        if (extra != null) {
            for (Map.Entry<String, Object> e : extra.entrySet()) response.add(e.getKey(), gson.toJsonTree(e.getValue()));
        }
        JsonObject envelope = new JsonObject();
        envelope.add("response", response);
        if (!ok) envelope.addProperty("failureMessage", message);
        return envelope;
    }

    private void file(HttpExchange ex) throws IOException {
        byte[] bytes = store.file(ex.getRequestURI().getPath().substring("/files/".length()));
        if (bytes == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, Store.contentType(bytes), bytes);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, List<String>> parseForm(String body) throws IOException {
        Map<String, List<String>> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            List<String> values = form.get(name);
            if (values == null) form.put(name, values = new ArrayList<>());
            values.add(value);
        }
        return form;
    }
}
