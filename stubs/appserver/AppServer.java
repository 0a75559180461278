/*
 * Stand-in for the app's own servers (msg.registration.example, msg.delivery.example,
 * msg.orders.example, driverapp.delivery.example), which can't be had here. One HTTPS server
 * answers for all four host names: runs and tests point those names at this machine
 * (stubs/appserver/hosts through the JDK's jdk.net.hosts.file) and trust its certificate
 * (stubs/appserver/server.p12 as javax.net.ssl.trustStore, password "appserver").
 *
 * - GET  /deviceregistration/deviceId?registrationId=R  -> {"deviceId": D} for a registration the
 *   operator added, 404 for an unknown one
 * - POST /message/?deviceId=D  {"message": M, "payload": "<JSON as a string>"} -> 201, recorded in
 *   the order received; a malformed message -> 400
 * - GET  /tour/get/TOKEN  -> {"drivenTour": "<DrivenTour JSON as a string>"} for a stored token, else 404
 * Operator: start arguments --port N, --registration R (repeatable), --tours FILE (a JSON object
 * mapping tokens to tours); POST /admin/registration?registrationId=R -> {"deviceId": D};
 * POST /admin/tour/TOKEN with the tour as body; GET /admin/messages -> the recorded messages.
 */
package appserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {

    /** One message as it arrived. */
    public static class Message {
        public final String host;
        public final String deviceId;
        public final String message;
        public final String payload;

        Message(String host, String deviceId, String message, String payload) {
            this.host = host;
            this.deviceId = deviceId;
            this.message = message;
            this.payload = payload;
        }
    }

    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final Map<String, String> tours = new ConcurrentHashMap<>();
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
    private HttpsServer server;

    /** Adds a registration id and returns the device id assigned to it. */
    public String addRegistration(String registrationId) {
        return registrations.computeIfAbsent(registrationId, r -> UUID.randomUUID().toString());
    }

    /** Stores the tour served for a token. */
    public void putTour(String token, String drivenTourJson) {
        tours.put(token, JsonParser.parseString(drivenTourJson).toString());
    }

    /** Loads tours from a JSON object that maps tokens to tours. */
    public void loadTours(String file) throws IOException {
        JsonObject all = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : all.entrySet()) {
            tours.put(e.getKey(), e.getValue().toString());
        }
    }

    /** The messages received so far, in order. */
    public List<Message> messages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public AppServer start(int port, String keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String deviceId = query(ex, "deviceId");
            if (method.equals("GET") && path.equals("/deviceregistration/deviceId")) {
                String id = registrations.get(String.valueOf(query(ex, "registrationId")));
                JsonObject o = new JsonObject();
                o.addProperty("deviceId", id);
                reply(ex, id == null ? 404 : 200, id == null ? "{}" : o.toString());
            } else if (method.equals("POST") && path.equals("/message/")) {
                reply(ex, record(ex.getRequestHeaders().getFirst("Host"), deviceId, body(ex)) ? 201 : 400, "");
            } else if (method.equals("GET") && path.startsWith("/tour/get/")) {
                String tour = tours.get(path.substring("/tour/get/".length()));
                JsonObject o = new JsonObject();
                o.addProperty("drivenTour", tour);
                reply(ex, tour == null ? 404 : 200, tour == null ? "{}" : o.toString());
            } else if (method.equals("POST") && path.equals("/admin/registration")) {
                JsonObject o = new JsonObject();
                o.addProperty("deviceId", addRegistration(query(ex, "registrationId")));
                reply(ex, 200, o.toString());
            } else if (method.equals("POST") && path.startsWith("/admin/tour/")) {
                putTour(path.substring("/admin/tour/".length()), body(ex));
                reply(ex, 201, "");
            } else if (method.equals("GET") && path.equals("/admin/messages")) {
                reply(ex, 200, new Gson().toJson(messages()));
            } else {
                reply(ex, 404, "");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "");
        }
    }

    /** Records a message with a device id, a message name and a payload that is itself JSON. */
    private boolean record(String host, String deviceId, String body) {
        if (deviceId == null || deviceId.isEmpty()) {
            return false;
        }
        JsonObject o = JsonParser.parseString(body).getAsJsonObject();
        if (!o.has("message") || !o.has("payload") || !o.get("payload").isJsonPrimitive()) {
            return false;
        }
        String payload = o.get("payload").getAsString();
        JsonParser.parseString(payload).getAsJsonObject();
        messages.add(new Message(host, deviceId, o.get("message").getAsString(), payload));
        return true;
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) {
            return null;
        }
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                return URLDecoder.decode(part.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    /** java appserver.AppServer [--port 443] [--registration R]... [--tours FILE] */
    public static void main(String[] args) throws Exception {
        AppServer s = new AppServer();
        int port = 443;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--registration")) {
                String reg = args[++i];
                System.out.println("registration " + reg + " -> deviceId " + s.addRegistration(reg));
            } else if (args[i].equals("--tours")) {
                s.loadTours(args[++i]);
            }
        }
        s.start(port, "stubs/appserver/server.p12", "appserver".toCharArray());
        System.out.println("app server on port " + port);
    }
}
