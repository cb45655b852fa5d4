/*
 * Stands in for the app's server (the backend contract, docs/backend.md: endpoints E1-E17 under
 * /api/v1/) for local runs and tests. It binds 127.0.0.1 only and keeps everything in memory:
 * users with PBKDF2 password hashes, random opaque tokens (sent back as "Authorization: JWT <token>"),
 * the profile, tags, stress results, and the stress level computed from hr_array (StressLevel).
 * It also serves /articles/<id> (a tiny HTML page) and /static/thumb.png, so nothing leaves the machine.
 *
 * Static data (survey items, advice pool, articles) comes from server-data.json beside this file,
 * read at start from the first of: the file named by the system property "stub.server.data"; the
 * class-path resource stub/server/server-data.json; stubs/server/stub/server/server-data.json
 * relative to the working directory (the project root under Maven); the same relative path under
 * the folder (or jar) this class was loaded from or any of its parents.
 *
 * Use: ApiServer.start(0) (0 = a free port), baseUrl(), port(), stop(); or run main [port] (default
 * 8080), which prints the base URL and runs until killed.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ApiServer {

    private static final String DATA_PATH = "stubs/server/stub/server/server-data.json";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject data;
    private final Store store = new Store();
    private final Random random = new Random();
    private final byte[] thumb = thumbPng();

    private ApiServer(HttpServer server, ExecutorService executor, JsonObject data) {
        this.server = server;
        this.executor = executor;
        this.data = data;
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static ApiServer start(int port) {
        try {
            JsonObject data = loadData();
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 0);
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-api-server");
                t.setDaemon(true);
                return t;
            });
            ApiServer s = new ApiServer(http, executor, data);
            http.createContext("/", s::handle);
            http.setExecutor(executor);
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply r;
            try {
                r = route(ex);
            } catch (HttpError e) {
                r = json(e.status, detail(e.getMessage()));
            } catch (RuntimeException e) {
                r = json(500, detail(String.valueOf(e)));
            }
            if (r.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "JWT realm=\"api\"");
            if (r.body == null) {
                ex.sendResponseHeaders(r.status, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", r.type);
                ex.sendResponseHeaders(r.status, r.body.length);
                ex.getResponseBody().write(r.body);
            }
        } finally {
            ex.close();
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject detail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", message);
        return o;
    }

    private static HttpError notFound() {
        return new HttpError(404, "Not found.");
    }

    private static void allow(String method, String... allowed) throws HttpError {
        for (String a : allowed) if (a.equals(method)) return;
        throw new HttpError(405, "Method \"" + method + "\" not allowed.");
    }

    private static int id(String s) throws HttpError {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw notFound();
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Form or query text "a=1&b=2" (any Content-Type). */
    private static Map<String, String> form(String text) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (text == null) return m;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            m.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static JsonObject jsonBody(HttpExchange ex) throws IOException, HttpError {
        try {
            return new JsonParser().parse(body(ex)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "JSON parse error: a JSON object is expected.");
        }
    }

    private static String required(Map<String, String> form, String key) throws HttpError {
        String v = form.get(key);
        if (v == null || v.isEmpty()) throw new HttpError(400, key + ": This field may not be blank.");
        return v;
    }

    /** The user of "Authorization: JWT <token>", else 401. */
    private int auth(HttpExchange ex) throws HttpError {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "JWT ", 0, 4)) {
            throw new HttpError(401, "Authentication credentials were not provided.");
        }
        Integer uid = store.userOf(h.substring(4).trim());
        if (uid == null) throw new HttpError(401, "Invalid token.");
        return uid;
    }

    // ---- routes

    private Reply route(HttpExchange ex) throws IOException, HttpError {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath();
        while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.equals("/static/thumb.png")) {
            allow(method, "GET");
            return new Reply(200, "image/png", thumb);
        }
        if (path.startsWith("/articles/")) {
            allow(method, "GET");
            return articlePage(id(path.substring("/articles/".length())));
        }
        if (!path.startsWith("/api/v1/")) throw notFound();
        String[] p = path.substring("/api/v1/".length()).split("/");
        switch (p[0] + "/" + p.length) {
            case "register/1": { // E1
                allow(method, "POST");
                Map<String, String> f = form(body(ex));
                JsonObject user = store.register(required(f, "username"), required(f, "password"));
                if (user == null) throw new HttpError(400, "username: A user with that username already exists.");
                return json(201, user);
            }
            case "token-auth/1": { // E2
                allow(method, "POST");
                Map<String, String> f = form(body(ex));
                String token = store.login(required(f, "username"), required(f, "password"));
                if (token == null) throw new HttpError(400, "Unable to log in with provided credentials.");
                JsonObject o = new JsonObject();
                o.addProperty("token", token);
                return json(200, o);
            }
            case "register_by_access_token/2": { // E3
                allow(method, "GET");
                if (!p[1].equals("twitter") && !p[1].equals("facebook-app")) throw notFound();
                return json(200, store.social(p[1], required(form(ex.getRequestURI().getRawQuery()), "access_token")));
            }
            case "me/1": { // E4, E5
                allow(method, "GET", "PATCH");
                int uid = auth(ex);
                return json(200, method.equals("GET") ? store.me(uid) : store.patchMe(uid, form(body(ex))));
            }
            case "tags/1": { // E6, E7
                allow(method, "GET", "POST");
                int uid = auth(ex);
                if (method.equals("GET")) return json(200, store.tags(uid));
                return json(201, store.addTag(uid, required(form(body(ex)), "tag_name")));
            }
            case "tags/2": { // E8, E9
                allow(method, "PUT", "PATCH", "DELETE");
                int uid = auth(ex);
                int id = id(p[1]);
                if (method.equals("DELETE")) {
                    if (!store.deleteTag(uid, id)) throw notFound();
                    return new Reply(204, null, null);
                }
                JsonObject tag = store.renameTag(uid, id, required(form(body(ex)), "tag_name"));
                if (tag == null) throw notFound();
                return json(200, tag);
            }
            case "stress_results/1": { // E10 (last_sync ignored: always all), E11
                allow(method, "GET", "POST");
                int uid = auth(ex);
                if (method.equals("GET")) return json(200, store.results(uid));
                return json(201, store.addResult(uid, jsonBody(ex)));
            }
            case "stress_results/2": { // E12, E13
                allow(method, "PATCH", "DELETE");
                int uid = auth(ex);
                int id = id(p[1]);
                if (method.equals("DELETE")) {
                    if (!store.deleteResult(uid, id)) throw notFound();
                    return new Reply(204, null, null);
                }
                JsonObject result = store.patchResult(uid, id, jsonBody(ex));
                if (result == null) throw notFound();
                return json(200, result);
            }
            case "advice/2": { // E14
                if (!p[1].equals("random")) throw notFound();
                allow(method, "GET");
                JsonArray pool = data.getAsJsonArray("advice");
                return json(200, pool.get(random.nextInt(pool.size())));
            }
            case "survey_items/1": // E15
                allow(method, "GET");
                return json(200, data.getAsJsonArray("survey_items"));
            case "articles/1": { // E16
                allow(method, "GET");
                JsonArray list = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("articles")) {
                    JsonObject a = e.getAsJsonObject().deepCopy();
                    a.remove("body");
                    a.addProperty("url", baseUrl() + "/articles/" + a.get("id").getAsInt());
                    a.addProperty("thumb_image", baseUrl() + "/static/thumb.png");
                    a.addProperty("thumbnail_2x", baseUrl() + "/static/thumb.png");
                    a.addProperty("thumbnail_3x", baseUrl() + "/static/thumb.png");
                    list.add(a);
                }
                return json(200, list);
            }
            case "calc_stress_level/1": { // E17
                allow(method, "POST");
                int uid = auth(ex);
                Map<String, String> f = form(body(ex));
                Integer age;
                try {
                    age = Integer.valueOf(f.get("age"));
                } catch (NumberFormatException e) {
                    age = Store.age(store.birthDate(uid));
                }
                Integer level = StressLevel.level(f.get("hr_array"), age);
                if (level == null) throw new HttpError(400, "hr_array: at least 2 heart-rate values are needed.");
                JsonObject o = new JsonObject();
                o.addProperty("stress_level", level);
                return json(200, o);
            }
            default:
                throw notFound();
        }
    }

    private Reply articlePage(int id) throws HttpError {
        for (JsonElement e : data.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("id").getAsInt() != id) continue;
            String title = html(a.get("title").getAsString());
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><img src=\"/static/thumb.png\" alt=\"\"><p>" + html(a.get("body").getAsString())
                    + "</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        throw notFound();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- static data and the thumbnail

    private static JsonObject loadData() throws IOException {
        String override = System.getProperty("stub.server.data");
        if (override != null) return parse(new FileInputStream(override));
        InputStream in = ApiServer.class.getResourceAsStream("server-data.json");
        if (in != null) return parse(in);
        File f = new File(DATA_PATH);
        if (f.isFile()) return parse(new FileInputStream(f));
        try {
            File dir = new File(ApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (; dir != null; dir = dir.getParentFile()) {
                f = new File(dir, DATA_PATH);
                if (f.isFile()) return parse(new FileInputStream(f));
            }
        } catch (Exception ignored) {
            // no usable code source
        }
        throw new FileNotFoundException(DATA_PATH + " (set -Dstub.server.data=<path>)");
    }

    private static JsonObject parse(InputStream in) throws IOException {
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r).getAsJsonObject();
        }
    }

    /** A 64x64 RGB gradient as PNG. */
    private static byte[] thumbPng() {
        try {
            int w = 64, h = 64;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        z.write(250 - y * 2);
                        z.write(120 + x * 2);
                        z.write(150);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt(body.length);
        out.write(t);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
