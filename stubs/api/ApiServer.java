/*
 * Stand-in for the exercise API server https://api.gymapp.example, which can't be had here. It
 * serves the files of a folder over HTTPS: index.json and the exercises' media under media/.
 * Every request needs HTTP basic auth with the app's user and password, If-Modified-Since gets a
 * 304 when the file is not newer, and every 200 carries Content-Length.
 *
 * Run: java stubs/api/ApiServer.java [folder] [port]  (defaults: stubs/api/www, 443)
 * It prints "ready" once it listens. The JVM of the app finds it through -Djdk.net.hosts.file
 * (stubs/api/hosts) and trusts it through -Djavax.net.ssl.trustStore (stubs/api/keystore.p12).
 */
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    static final String USER = "stretch";
    static final String PASSWORD = "API_PASSWORD";
    static final char[] STORE_PASSWORD = "stubpass".toCharArray();

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "stubs/api/www").getCanonicalFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(root.getParentFile(), "keystore.p12"))) {
            ks.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> serve(root, exchange)).setAuthenticator(new BasicAuthenticator("api") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return USER.equals(user) && PASSWORD.equals(password);
            }
        });
        server.start();
        System.out.println("ready");
    }

    static void serve(File root, HttpExchange exchange) throws java.io.IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        int status;
        if (!file.isFile() || !file.toPath().startsWith(root.toPath())) {
            status = 404;
            exchange.sendResponseHeaders(status, -1);
        } else if (since != null && file.lastModified() / 1000
                <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
            status = 304;
            exchange.sendResponseHeaders(status, -1);
        } else {
            status = 200;
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        System.out.println(status + " " + exchange.getRequestURI());
        exchange.close();
    }
}
