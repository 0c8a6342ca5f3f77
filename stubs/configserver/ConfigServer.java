/*
 * Stand-in for the remote config server behind MainActivity's CONFIG_URL
 * (https://config.example/api/app/config), which can't be had here; it also serves
 * splash images and APKs. A small HTTPS file server on 127.0.0.1:443: a GET answers
 * the file at the request's path in the folder it is given, 404 when there is none.
 * Its key is the JSSE key store (javax.net.ssl.keyStore, set by the build), and
 * stubs/hosts points config.example at this machine.
 */
package configserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;

public final class ConfigServer {
    private final HttpsServer server;

    public ConfigServer(File root) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String name = file.getName();
            String type = name.endsWith(".png") ? "image/png"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                    : "application/json";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
