/*
 * Stand-in for Luna's update server, https://updates.example, for runs and tests on this machine.
 * It serves one APK file with TLS on 127.0.0.1:443 under a certificate for updates.example that
 * the build makes with keytool (target/update-server); the JVM reaches it through the hosts file
 * and trust store that the build's test configuration names. The manifest's sha256 and apk_size
 * are computed from the file when the stand-in starts.
 * Start: UpdateServerStub APK VERSION_CODE VERSION_NAME
 */
package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class UpdateServerStub {
    private static final String KEYSTORE = "target/update-server/server.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private UpdateServerStub() {
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("Update server stand-in on https://updates.example (127.0.0.1:443)");
    }

    public static HttpsServer start(Path apk, int versionCode, String versionName) throws Exception {
        byte[] served = Files.readAllBytes(apk);
        StringBuilder sha = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(served)) sha.append(String.format("%02x", value));
        String download = "/download/Luna-" + versionCode + ".apk";
        JSONObject manifest = new JSONObject()
                .put("ok", true)
                .put("available", true)
                .put("version_code", versionCode)
                .put("version_name", versionName)
                .put("download_url", "https://updates.example" + download)
                .put("sha256", sha.toString())
                .put("apk_size", served.length)
                .put("notes", "Luna " + versionName);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEYSTORE)) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The file is read again for each download, so a changed file no longer matches the manifest.
            byte[] body = path.equals("/api/mobile/update") ? manifest.toString().getBytes(StandardCharsets.UTF_8)
                    : path.equals(download) ? Files.readAllBytes(apk) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                if (body != null) output.write(body);
            }
        });
        server.start();
        return server;
    }
}
