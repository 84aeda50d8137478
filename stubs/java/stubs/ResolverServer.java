/*
 * Stand-in for the maker's resolver and metrics service, which cannot be had here: a small HTTPS
 * server on the loopback address that speaks the resolver's HTTP contract.
 * - Every request must carry "Authorization: <user>:<Base64 HMAC-SHA512>" signed with the secret
 *   the server was started with, over "POST\n<Date>\n<Content-Type>\n<body length>\n<path>";
 *   otherwise 401.
 * - POST .../api/v2/payoffcpm/<payload path> answers from the payoff table read from a JSON data
 *   file ({"<payload path>": {"ServiceId": .., "Payoffs": [..], "ProductDetails": {..}}}), and 404
 *   for a payload the table does not hold.
 * - POST .../api/v2/metric/<kind> records the kind and answers 200.
 * Its certificate is the self-signed one the build makes (target/stand-in.p12), which the test JVM
 * trusts through javax.net.ssl.trustStore.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResolverServer implements AutoCloseable {

    private static final String API = "/api/v2/";

    private final String user;
    private final String secret;
    private final JSONObject payoffs;
    private final HttpsServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public ResolverServer(String user, String secret, String payoffTable) throws Exception {
        this.user = user;
        this.secret = secret;
        this.payoffs = new JSONObject(new String(Files.readAllBytes(Paths.get(payoffTable)), StandardCharsets.UTF_8));

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the SDK as its server. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/dms";
    }

    /** "metric/<kind>" or "payoffcpm/<path>" of each authorised request, in order. */
    public List<String> requests() {
        return requests;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String uri = exchange.getRequestURI().toString();
        // The path as a URL path: percent escapes decoded, "+" kept, the query left off.
        String decoded = exchange.getRequestURI().getPath();
        int api = decoded.indexOf(API);
        int status;
        String answer = "";
        if (!"POST".equals(exchange.getRequestMethod()) || api < 0) {
            status = 404;
        } else if (!authorised(exchange, uri, body.length)) {
            status = 401;
        } else {
            String resource = decoded.substring(api + API.length());
            requests.add(resource);
            if (resource.startsWith("metric/")) {
                status = 200;
            } else if (resource.startsWith("payoffcpm/")) {
                String path = resource.substring("payoffcpm/".length());
                JSONObject entry = payoffs.optJSONObject(path);
                status = (entry != null) ? 200 : 404;
                if (entry != null) {
                    try {
                        answer = new JSONObject(entry.toString()).put("Result", "OK").put("PayloadPath", path).toString();
                    } catch (JSONException e) {
                        status = 500;
                    }
                }
            } else {
                status = 404;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean authorised(HttpExchange exchange, String uri, int length) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String message = "POST\n" + exchange.getRequestHeaders().getFirst("Date") + "\n"
                + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + length + "\n" + uri;
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA512"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
            return (user + ":" + signature).equals(authorization);
        } catch (Exception e) {
            return false;
        }
    }
}
