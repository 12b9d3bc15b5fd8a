// Stand-in for the maker's promotion service, which can't be had here: the feed behind https://feed.example/api/
// and the host of the news image. Servers on loopback: plain HTTP, reached through the JVM's http.proxyHost and
// http.proxyPort, and HTTPS under a certificate for feed.example made here, reached through a tunnel that
// https.proxyHost and https.proxyPort name; so none of the app's requests leaves this machine.
package feed;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.conscrypt.Conscrypt;

public class FeedServer {
    private static final char[] PASSWORD = "feedstand".toCharArray();

    // GET /api/... over HTTPS answers with the lines of feedFile (404 while there is none, and over plain HTTP);
    // any other path with the file of that name in folder, or 404. Points the JVM's proxies at the servers and
    // has it trust their certificate. Closing stops them.
    public static AutoCloseable serve(Path feedFile, Path folder) throws Exception {
        HttpHandler handler = exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(1));
            if (path.startsWith("/api/")) {
                boolean overHttps = exchange instanceof HttpsExchange;
                System.out.println("Feed asked over " + (overHttps ? "HTTPS: " : "plain HTTP: ") + exchange.getRequestURI());
                file = overHttps ? feedFile : null;
            }
            byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        };
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        SSLContext ssl = sslFor("feed.example");
        HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
        secure.createContext("/", handler);
        secure.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        ServerSocket tunnels = new ServerSocket(0, 50, loopback);
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    Socket client = tunnels.accept();
                    new Thread(() -> tunnel(client, secure.getAddress())).start();
                }
            } catch (IOException closed) {
            }
        });
        accepting.setDaemon(true);
        accepting.start();
        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
        return () -> {
            tunnels.close();
            secure.stop(0);
            server.stop(0);
        };
    }

    // A new key and self-signed certificate for host, made by the JDK's keytool; the context serves under them
    // and trusts them
    private static SSLContext sslFor(String host) throws Exception {
        Path store = Files.createTempDirectory("feed").resolve("feed.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
                "-storepass", new String(PASSWORD), "-alias", host, "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=" + host, "-ext", "SAN=dns:" + host).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        Files.delete(store);
        Files.delete(store.getParent());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(host, keys.getCertificate(host));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        // Conscrypt, the TLS of Android and of Robolectric's sandbox: the JDK's own TLS fails there
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return ssl;
    }

    // Answers the CONNECT that opens a tunnel, then passes bytes both ways between client and the HTTPS server
    private static void tunnel(Socket client, InetSocketAddress secure) {
        try (client; Socket server = new Socket(secure.getAddress(), secure.getPort())) {
            InputStream in = client.getInputStream();
            for (int lineEnds = 0; lineEnds < 4; ) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                lineEnds = c == '\r' || c == '\n' ? lineEnds + 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            Thread back = new Thread(() -> {
                try {
                    server.getInputStream().transferTo(client.getOutputStream());
                    client.shutdownOutput();
                } catch (IOException closed) {
                }
            });
            back.start();
            in.transferTo(server.getOutputStream());
            server.shutdownOutput();
            back.join();
        } catch (IOException | InterruptedException closed) {
        }
    }
}
