// Stand-in for the app's check server (https://wallpaper-check.example, which can't be had here).
// check_app.php answers "stop" for the app ids it was started with and "ok" for any other;
// stop_info.php answers, for the same query, a script that writes a notice into the page's #ins-my.
// By hand, as root after `mvn test` made the key: java stubs/servers/CheckServer.java com.lorrivan.fish
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CheckServer {
    private final HttpsServer server;

    public CheckServer(String keyStore, String... stoppedApps) throws Exception {
        List<String> stopped = Arrays.asList(stoppedApps);
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/service/check/check_app.php", exchange ->
            reply(exchange, 200, stopped.contains(query(exchange).get("app")) ? "stop" : "ok"));
        server.createContext("/service/check/stop_info.php", exchange -> {
            String app = query(exchange).getOrDefault("app", "").replaceAll("[^A-Za-z0-9._]", "");
            reply(exchange, 200, "document.getElementById('ins-my').innerHTML = '" + app + " is no longer available.';");
        });
        server.start();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new CheckServer("target/stub-tls.jks", args);
    }
}
