// Stand-in for the maker's promotion service, which can't be had here: the feed behind http://feed.example/api/
// and the host of the news image. A plain HTTP server on loopback; the JVM's http.proxyHost and http.proxyPort
// properties send the app's requests to it, so none leaves this machine.
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class FeedServer {
    // GET /api/... answers with the lines of feedFile (404 while there is none); any other path with
    // the file of that name in folder, or 404. Points the JVM's HTTP proxy at the server.
    public static HttpServer serve(Path feedFile, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(1));
            if (path.startsWith("/api/")) {
                System.out.println("Feed asked: " + exchange.getRequestURI());
                file = feedFile;
            }
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }
}
