// Stand-in for the update server https://updates.example, which cannot be had here: a small HTTPS
// file server on 127.0.0.1:443 under the self-signed certificate for updates.example in
// stubs/updates.p12. It serves a folder under /app-updates/android/: 200 with Content-Length for a
// file in it, 404 for anything else. Run it on its own with `java stubs/UpdateServer.java <folder>`.
package com.norlevia.quotation.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
  private static final String PREFIX = "/app-updates/android/";
  private static final char[] PASSWORD = "updates".toCharArray();

  public static HttpsServer start(Path folder) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = Files.newInputStream(Path.of("stubs", "updates.p12"))) { store.load(input, PASSWORD); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    Path root = folder.toAbsolutePath().normalize();
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      Path file = path.startsWith(PREFIX) ? root.resolve(path.substring(PREFIX.length())).normalize() : root;
      try (OutputStream body = exchange.getResponseBody()) {
        if (file.startsWith(root) && Files.isRegularFile(file)) {
          exchange.sendResponseHeaders(200, Files.size(file));
          Files.copy(file, body);
        } else {
          exchange.sendResponseHeaders(404, -1);
        }
      } catch (IOException closedByClient) {
        // A cancelled download closes the connection mid-transfer.
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(Path.of(args[0]));
    System.out.println("Serving " + args[0] + " at https://updates.example" + PREFIX);
  }
}
