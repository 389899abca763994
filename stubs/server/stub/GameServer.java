package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the game server behind game.example, game-host.example and game-portal.example, on
 * 127.0.0.1. It serves the game build in data/game with its manifest, the app version of
 * data/server.properties with the APK data/app.apk, and keeps the crash reports posted to it.
 */
public final class GameServer {
    public static final File DATA = new File("stubs/server/data");

    public final File data;
    public final HttpServer http;
    /** "METHOD raw-path" of every request answered, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bodies of the crash reports accepted. */
    public final List<String> crashReports = new CopyOnWriteArrayList<>();
    /** How many more crash reports are accepted; later ones are refused with 503. */
    public volatile int crashReportsAccepted = Integer.MAX_VALUE;

    public GameServer(File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        routeHttps(http.getAddress().getPort());
    }

    public void stop() {
        http.stop(0);
    }

    /** Sends every https URL of this JVM to http://127.0.0.1:port, keeping path and query. */
    static void routeHttps(int port) {
        System.setProperty("stub.server.port", String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // The public hosts answer https over TLS, while this stub speaks plain HTTP;
                    // dropping the host name here is what lets game.example, game-host.example and
                    // game-portal.example all reach this one server.
                    return new URL("http", "127.0.0.1", Integer.getInteger("stub.server.port"), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // An earlier server of this JVM set the factory; it reads the port on every connection.
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath());
        Properties app = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(data, "server.properties")), StandardCharsets.UTF_8)) {
            app.load(in);
        }
        File game = new File(data, "game");
        File file = new File(game, path).getCanonicalFile();
        byte[] body = new byte[0];
        int status = 200;
        try {
            if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/app-crash")) {
                String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (crashReportsAccepted > 0) {
                    crashReportsAccepted--;
                    crashReports.add(report);
                } else {
                    status = 503;
                }
            } else if (path.equals("/api/version")) {
                byte[] apk = Files.readAllBytes(new File(data, "app.apk").toPath());
                JSONObject android = new JSONObject()
                        .put("versionCode", Integer.parseInt(app.getProperty("versionCode")))
                        .put("versionName", app.getProperty("versionName"))
                        .put("notes", app.getProperty("notes", ""))
                        .put("required", Integer.parseInt(app.getProperty("required", "0")))
                        .put("url", app.getProperty("url"))
                        .put("sha256", hex(digest("SHA-256", apk)))
                        .put("size", apk.length);
                body = new JSONObject().put("build", app.getProperty("build")).put("android", android).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/manifest")) {
                JSONObject files = new JSONObject();
                list(game, "", files);
                body = new JSONObject().put("build", app.getProperty("build")).put("files", files).toString().getBytes(StandardCharsets.UTF_8);
                String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
                if (accept != null && accept.contains("gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                        gzip.write(body);
                    }
                    body = zipped.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
            } else if (path.equals(app.getProperty("url"))) {
                body = Files.readAllBytes(new File(data, "app.apk").toPath());
            } else if (file.isFile() && file.getPath().startsWith(game.getCanonicalPath() + File.separator)) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
            }
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Puts each file under dir as "relative/name" → "first 20 hex digits of its SHA-1:size". */
    private static void list(File dir, String prefix, JSONObject files) throws IOException, JSONException, NoSuchAlgorithmException {
        for (File child : dir.listFiles()) {
            if (child.isDirectory()) {
                list(child, prefix + child.getName() + "/", files);
            } else {
                byte[] bytes = Files.readAllBytes(child.toPath());
                files.put(prefix + child.getName(), hex(digest("SHA-1", bytes)).substring(0, 20) + ":" + bytes.length);
            }
        }
    }

    private static byte[] digest(String algorithm, byte[] bytes) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance(algorithm).digest(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
