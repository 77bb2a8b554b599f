// Stand-in for the app's backend (not served): a small HTTP server on loopback for runs and tests.
// It sets the setting "xh.standin.url" that XHMicroServer reads; the read endpoints answer from the
// data JSON that the run or test gives it.
package com.xh.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

/**
 * Routes: GET /micro/services; POST /api/v1/pub/study/users/cek; POST
 * /appcenter/api/v1/learnRoute/validStudents (always false: the trial check stays in force);
 * GET /files/&lt;name&gt; from filesDir with Range; anything else from the data's "routes" object
 * ("METHOD /path?query" first, then "METHOD /path"), else 404. Every request is recorded.
 */
public final class StandInServer {

    public static final String URL_PROPERTY = "xh.standin.url";
    /** The transformation RsaKeyManager decrypts with. */
    private static final String CEK_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final String CEK_PATH = "/api/v1/pub/study/users/cek";
    private static final String VALID_STUDENTS_PATH = "/appcenter/api/v1/learnRoute/validStudents";
    private static final String FILES_PREFIX = "/files/";

    /** One recorded request. */
    public static final class Request {
        public final String method;
        /** Path with query, as sent. */
        public final String path;
        /** Header names are matched in any case. */
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final File filesDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> ceks = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicBoolean stopped = new AtomicBoolean();

    private StandInServer(String dataJson, File filesDir) throws IOException {
        JsonObject parsed = dataJson == null ? null : gson.fromJson(dataJson, JsonObject.class);
        this.data = parsed != null ? parsed : new JsonObject();
        this.filesDir = filesDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Starts the server and points the setting "xh.standin.url" at it. filesDir may be null. */
    public static StandInServer start(String dataJson, File filesDir) throws IOException {
        StandInServer s = new StandInServer(dataJson, filesDir);
        System.setProperty(URL_PROPERTY, s.baseUrl);
        return s;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Stops the server and clears the setting if it still points here. */
    public void stop() {
        if (stopped.getAndSet(true)) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        if (baseUrl.equals(System.getProperty(URL_PROPERTY))) {
            System.clearProperty(URL_PROPERTY);
        }
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The content key issued to this user, or null while none has been asked for. */
    public byte[] cekOf(String userId) {
        byte[] cek = ceks.get(userId);
        return cek == null ? null : cek.clone();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String method = ex.getRequestMethod();
            String raw = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            String decoded = uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            ex.getRequestHeaders().forEach((name, values) -> headers.put(name, String.join(",", values)));
            requests.add(new Request(method, raw, Collections.unmodifiableMap(headers), body));
            route(ex, method, uri.getPath(), raw, decoded, body);
        } catch (RuntimeException e) {
            sendJson(ex, 500, message(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, String raw, String decoded, String body) throws IOException {
        if ("GET".equals(method) && "/micro/services".equals(path)) {
            sendJson(ex, 200, services().toString());
        } else if ("POST".equals(method) && CEK_PATH.equals(path)) {
            cek(ex, body);
        } else if ("POST".equals(method) && VALID_STUDENTS_PATH.equals(path)) {
            sendJson(ex, 200, "false");
        } else if ("GET".equals(method) && path.startsWith(FILES_PREFIX) && filesDir != null) {
            file(ex, path.substring(FILES_PREFIX.length()));
        } else {
            JsonElement answer = null;
            JsonElement routes = data.get("routes");
            if (routes != null && routes.isJsonObject()) {
                for (String key : new String[]{method + " " + raw, method + " " + decoded, method + " " + path}) {
                    answer = routes.getAsJsonObject().get(key);
                    if (answer != null) {
                        break;
                    }
                }
            }
            if (answer != null) {
                sendJson(ex, 200, answer.toString());
            } else {
                sendJson(ex, 404, message("not found"));
            }
        }
    }

    /** "default" and every id the data's "services" names map to this server; a path value is taken under it. */
    private JsonObject services() {
        JsonObject out = new JsonObject();
        out.addProperty("default", baseUrl);
        JsonElement named = data.get("services");
        if (named != null && named.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : named.getAsJsonObject().entrySet()) {
                String value = e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
                out.addProperty(e.getKey(), value.startsWith("http://") || value.startsWith("https://") ? value : baseUrl + value);
            }
        }
        return out;
    }

    /** One random 16-byte key per user, sent RSA-OAEP-encrypted under the posted X.509 public key. */
    private void cek(HttpExchange ex, String body) throws IOException {
        String encrypted;
        try {
            JsonObject req = gson.fromJson(body, JsonObject.class);
            JsonElement userId = req == null ? null : req.get("userId");
            JsonElement publicKey = req == null ? null : req.get("publicKey");
            if (userId == null || userId.isJsonNull() || publicKey == null || publicKey.isJsonNull()) {
                sendJson(ex, 400, message("userId and publicKey are required"));
                return;
            }
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.getAsString())));
            byte[] cek = ceks.computeIfAbsent(userId.getAsString(), id -> {
                byte[] k = new byte[16];
                random.nextBytes(k);
                return k;
            });
            Cipher cipher = Cipher.getInstance(CEK_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encrypted = Base64.getEncoder().encodeToString(cipher.doFinal(cek));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            sendJson(ex, 400, message("bad public key: " + e));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("encryptedCek", encrypted);
        sendJson(ex, 200, answer.toString());
    }

    /** A file under filesDir; "Range: bytes=N-", "bytes=N-M" or "bytes=-N" answers 206. */
    private void file(HttpExchange ex, String name) throws IOException {
        File f = new File(filesDir, name);
        if (!f.isFile() || !f.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
            sendJson(ex, 404, message("not found"));
            return;
        }
        long total = f.length();
        long from = 0;
        long to = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] parts = range.substring("bytes=".length()).split("-", 2);
            String end = parts.length > 1 ? parts[1].trim() : "";
            if (parts[0].trim().isEmpty()) {
                from = Math.max(0, total - Long.parseLong(end));
            } else {
                from = Long.parseLong(parts[0].trim());
                if (!end.isEmpty()) {
                    to = Math.min(to, Long.parseLong(end));
                }
            }
            if (from >= total || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        long length = to - from + 1;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(partial ? 206 : 200, length > 0 ? length : -1);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[64 * 1024];
            long left = length;
            while (left > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private static String message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o.toString();
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
