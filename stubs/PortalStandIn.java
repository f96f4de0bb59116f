/*
 * Stand-in for the portal https://portal.example, a server these machines can't reach: an HTTPS
 * server on 127.0.0.1:443 with the key in stubs/portal.p12 that serves the files of a folder its
 * caller fills. GET only; 404 for a missing file; paths under /admin/ only to a request that
 * carries a Cookie header, else 403. The test JVM finds it through stubs/hosts and trusts its key.
 */
package in.bravaro.workforce;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class PortalStandIn implements AutoCloseable {
    private final Path root; private final HttpsServer server;
    PortalStandIn(Path root) throws Exception {
        this.root = root;
        char[] password = "portal".toCharArray(); KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portal.p12")) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509"); keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve); server.start();
    }
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.substring(1)).normalize();
        int status = !"GET".equals(exchange.getRequestMethod()) ? 405
            : path.startsWith("/admin/") && !exchange.getRequestHeaders().containsKey("Cookie") ? 403
            : file.startsWith(root) && Files.isRegularFile(file) ? 200 : 404;
        byte[] body = status == 200 ? Files.readAllBytes(file) : new byte[0];
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body); exchange.close();
    }
    @Override public void close() { server.stop(0); }
}
