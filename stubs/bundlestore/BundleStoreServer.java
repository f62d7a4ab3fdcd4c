/*
 * Stand-in for the bundle store service, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the library's metadata, bundle and certificate requests from what a
 * publisher put in it. Point the library at it with the system property
 * RetrofitConstants.BASE_URL_PROPERTY set to baseUrl().
 */
package bundlestore;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class BundleStoreServer {

    /** What a publisher puts out for one app id and environment key. */
    public static class Release {
        public String bundleId;
        public int bundleVersion;
        public String buildVersion;
        public String signature;
        public boolean isMandatory;
        public boolean isPreviousBundleStable;
        public boolean rollback;
        public boolean trackMetrics = true;
        /** Null: the bundle file isn't there (404). */
        public byte[] bundle;
        public byte[] certificate;
    }

    private final Map<String, Release> releases = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private HttpServer server;

    public BundleStoreServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void publish(String appId, String envKey, Release release) {
        releases.put(appId + "/" + envKey, release);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // /get-metadata/{appId}/{envKey}/{appVersion}/{bundleId}/{bundleVersion}/{bucket},
        // /bundle/{appId}/{envKey} or /cert/{appId}/{envKey}
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Release release = parts.length > 3 ? releases.get(parts[2] + "/" + parts[3]) : null;
        if (parts.length == 8 && parts[1].equals("get-metadata")) {
            exchange.getResponseHeaders().add("bucket", parts[7]);
            send(exchange, 200, gson.toJson(metadata(release, parts)).getBytes(StandardCharsets.UTF_8));
        } else if (parts.length == 4 && parts[1].equals("bundle") && release != null && release.bundle != null) {
            send(exchange, 200, release.bundle);
        } else if (parts.length == 4 && parts[1].equals("cert") && release != null && release.certificate != null) {
            send(exchange, 200, release.certificate);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private Map<String, Object> metadata(Release release, String[] request) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("update", false);
        if (release == null) {
            return answer;
        }
        answer.put("trackMetrics", release.trackMetrics);
        if (release.rollback) {
            answer.put("update", true);
            answer.put("rollback", true);
        } else if (Integer.parseInt(request[6]) < release.bundleVersion) {
            String path = request[2] + "/" + request[3];
            answer.put("update", true);
            answer.put("bundleId", release.bundleId);
            answer.put("bundleVersion", release.bundleVersion);
            answer.put("buildVersion", release.buildVersion);
            answer.put("signature", release.signature);
            answer.put("isMandatory", release.isMandatory);
            answer.put("isPreviousBundleStable", release.isPreviousBundleStable);
            answer.put("bundleDownloadUrl", baseUrl() + "bundle/" + path);
            answer.put("certUrl", baseUrl() + "cert/" + path);
        } else if (request[5].equals(release.bundleId) && Integer.parseInt(request[6]) == release.bundleVersion) {
            answer.put("resolvedToSame", true);
        }
        return answer;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // Bodies are gzip-encoded for a client that accepts it, as a web server would.
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (body.length > 0 && accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
