package example.billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the payment server (billing.example, not here) that KuronekoPayment's ServerManager
 * posts to: /kpauth/create, /dist/android, /dist/android/dev and /error. It listens for HTTPS on
 * 127.0.0.1 port 443; the run's hosts file (stubs/hosts, -Djdk.net.hosts.file) points the server's
 * names at this machine, and the run's trust store (stubs/billing.p12, -Djavax.net.ssl.trustStore)
 * holds the key and certificate it serves. It issues transaction numbers and keeps the
 * transactions it issued, and keeps the error logs it is sent. It answers unpaid: every delivery is
 * refused unless code among the tests sets it to deliver.
 */
public final class PaymentServer {

    private final HttpServer http;
    private final Map<String, JSONObject> transactions = new LinkedHashMap<>();
    private final List<JSONObject> errorLogs = new ArrayList<>();
    private boolean deliver;

    /** Another run on this machine may hold the port for a while: waits up to a minute for it. */
    public static PaymentServer start() throws IOException, InterruptedException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        for (int tries = 0; ; tries++) {
            try {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                return new PaymentServer(https);
            } catch (BindException e) {
                if (tries == 60) throw e;
                Thread.sleep(1000);
            }
        }
    }

    private PaymentServer(HttpServer http) {
        this.http = http;
        http.createContext("/kpauth/create", e -> answer(e, this::create));
        http.createContext("/dist/android", e -> answer(e, body -> deliver(body, false)));
        http.createContext("/dist/android/dev", e -> answer(e, body -> deliver(body, true)));
        http.createContext("/error", e -> answer(e, this::error));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** Tests only: deliveries of the transactions it issued are granted. */
    public synchronized void setDeliver(boolean deliver) {
        this.deliver = deliver;
    }

    /** The transactions it issued, by trx_seq: each its create request, "delivered" once granted. */
    public synchronized Map<String, JSONObject> transactions() {
        return new LinkedHashMap<>(transactions);
    }

    public synchronized List<JSONObject> errorLogs() {
        return new ArrayList<>(errorLogs);
    }

    private interface Handler {
        JSONObject handle(JSONObject body) throws JSONException;
    }

    private void answer(HttpExchange exchange, Handler handler) throws IOException {
        int status = 200;
        String reply = "";
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (exchange.getHttpContext().getPath().equals("/kpauth/create")) {
                    body.put("x_kpauth", exchange.getRequestHeaders().getFirst("X-KPAuth"));
                }
                synchronized (this) {
                    reply = handler.handle(body).toString();
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A transaction number for a member (X-KPAuth) and product. */
    private JSONObject create(JSONObject request) throws JSONException {
        if (request.isNull("x_kpauth") || request.optString("prod_id").isEmpty()) {
            return new JSONObject().put("status", "1");
        }
        String trxSeq = String.valueOf(transactions.size() + 1);
        transactions.put(trxSeq, request);
        return new JSONObject().put("status", "0").put("trx_seq", trxSeq);
    }

    /** Grants an issued, undelivered transaction's order only when set to deliver. */
    private JSONObject deliver(JSONObject request, boolean dev) throws JSONException {
        JSONObject trx = transactions.get(request.optString("trx_seq"));
        String orderId = "";
        if (!dev) {
            String data = new String(Base64.getMimeDecoder().decode(request.optString("signed_data")), StandardCharsets.UTF_8);
            orderId = new JSONObject(data).optString("orderId");
        }
        JSONArray order = new JSONArray().put(new JSONObject().put("order_id", orderId)
                .put("gs_response_string", trx != null ? trx.optString("gs_request_string") : ""));
        if (!deliver || trx == null || trx.optBoolean("delivered")) {
            // A list with no order is left out of the answer.
            return new JSONObject().put("status", "1").put("failure", order);
        }
        trx.put("delivered", true);
        return new JSONObject().put("status", "0").put("success", order);
    }

    private JSONObject error(JSONObject log) throws JSONException {
        errorLogs.add(log);
        return new JSONObject().put("status", "0");
    }
}
