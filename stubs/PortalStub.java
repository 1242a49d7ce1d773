// Stand-in for the firm's portal (https://portal.example), which can't be had here: an HTTPS server on
// port 443 of this machine that answers GET /app/versao with the JSON of the app's update check, made
// from the version code and name it is started with and the url of the APK file it is given (blank
// without one), and serves that file with its length. It logs each request on one line.
// Start: java stubs/PortalStub.java <version_code> <version_name> [apk file]
// The JVM that calls it maps portal.example to 127.0.0.1 (stubs/hosts) and trusts target/portal.p12,
// the key store the build makes for it.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/portal.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        Path apk = args.length > 2 ? Path.of(args[2]) : null;
        String apkPath = apk == null ? "" : "/app/" + apk.getFileName();
        // The version code goes in as it is given, so a code that is not a number gives a body that
        // is not JSON.
        byte[] versao = String.format("{\"version_code\": %s, \"version_name\": \"%s\", \"url\": \"%s\"}",
            args[0], args[1], apk == null ? "" : "https://portal.example" + apkPath).getBytes(StandardCharsets.UTF_8);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/app/versao") ? versao : apk != null && path.equals(apkPath) ? Files.readAllBytes(apk) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
            System.out.println(exchange.getRequestMethod() + " " + path + " " + exchange.getResponseCode());
        });
        server.start();
        System.out.println("Portal stand-in on https://portal.example (127.0.0.1:443)");
    }
}
