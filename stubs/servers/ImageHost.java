// Stand-in for the app's image host (http://img-host.example, which can't be had here): serves the
// .jpg files of a folder as /wallpapers/img/<id>.jpg and answers 404 for an id it lacks.
// By hand, as root: java stubs/servers/ImageHost.java src/main/assets/img
package servers;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ImageHost {
    private final HttpServer server;

    public ImageHost(String folder) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/wallpapers/img/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/wallpapers/img/".length());
            Path file = Paths.get(folder, name);
            if (!name.matches("[a-z0-9]+\\.jpg") || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new ImageHost(args[0]);
    }
}
