/*
 * Stand-in for the update server https://updates.example, which can't be had here: it serves one APK
 * at /download/aziru-client.apk and, at /api/client/latest, the given version_code and version_name
 * with the SHA-256 of the served bytes (404 while the file is missing). HTTPS on 127.0.0.1:443 with
 * the key in javax.net.ssl.keyStore; see the README.
 */
package pt.zennenia.remote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private final Path apk;
    // The version on offer; the tests change it between checks.
    volatile long versionCode;
    volatile String versionName;
    private final HttpsServer server;
    // Handlers run one at a time on the server's thread, so one digest serves them all.
    private final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

    UpdateServer(Path apk, long versionCode, String versionName) throws Exception {
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (Files.isReadable(apk)) {
            byte[] file = Files.readAllBytes(apk);
            if (path.equals("/download/aziru-client.apk")) body = file;
            if (path.equals("/api/client/latest")) body = latest(file).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String latest(byte[] file) {
        return "{\"version_code\":" + versionCode + ",\"version_name\":\"" + versionName
                + "\",\"sha256\":\"" + HexFormat.of().formatHex(sha256.digest(file)) + "\"}";
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(Path.of(args[0]), Long.parseLong(args[1]), args[2]);
        System.out.println("Serving " + args[0] + " on https://127.0.0.1:443");
    }
}
