// Starts this machine's stand-ins for the servers the app calls, in-process, on 127.0.0.1:
// port 443 (HTTPS, certificate target/stub.p12) for auth-server.example, updates.example, the
// public-IP hosts and the MOR billing server at https://127.0.0.1/billing/, which also answers on
// port 80 (HTTP) at http://127.0.0.1/billing/.
// stubs/hosts points those names at 127.0.0.1 for the test JVM; no real host is ever called.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServers {
    public final AuthServer auth = new AuthServer();
    public final MorServer mor = new MorServer();
    public final UpdateServer updates = new UpdateServer();
    private final HttpsServer https;
    private final HttpServer http;

    private StubServers() throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore", "target/stub.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", ex -> {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            switch (host) {
                case "auth-server.example": auth.handle(ex); break;
                case "updates.example": updates.handle(ex); break;
                case "api.ipify.org": case "icanhazip.com": case "ifconfig.me": publicIp(ex); break;
                case "127.0.0.1": mor.handle(ex); break;
                default: respond(ex, 404, "text/plain", "unknown host " + host);
            }
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/billing/", mor::handle);
        https.start();
        http.start();
    }

    /** Starts every stand-in; stop() frees the ports for the next start. */
    public static StubServers start() {
        try {
            return new StubServers();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** The public-IP services: the caller's own address. */
    private static void publicIp(HttpExchange ex) throws IOException {
        respond(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress() + "\n");
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static void respond(HttpExchange ex, int status, String type, String body) throws IOException {
        respond(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void respond(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
