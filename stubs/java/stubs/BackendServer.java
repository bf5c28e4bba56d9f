/*
 * Replacement for the app's backend API and its S3 bucket, which can't be had here. Both run on
 * loopback and keep their state in memory:
 * - the API (plain HTTP, API_PORT, the app's api_url setting) answers each endpoint the app posts
 *   to from the devices, FCM tokens, location reports, location requests and purchases it holds;
 *   the pushes it would send through FCM go to an outbox, among them an "update map" push with
 *   the report to the device whose requesterFcmToken a report carries. GET /state shows all of it
 *   as JSON.
 * - S3 (HTTPS, S3_PORT, named for us-west-2 in stubs/s3-regions.xml, which the AWS SDK reads
 *   through the system property com.amazonaws.regions.RegionUtils.fileOverride) stores a PUT
 *   object and answers with the hex MD5 of its body as the ETag. Its certificate for 127.0.0.1 is
 *   made with the JDK's keytool, and start() makes this JVM trust it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
    public static final int API_PORT = 8765;
    public static final int S3_PORT = 8766;
    private static final char[] PASSWORD = "findfriends".toCharArray();

    /** userId/serialNo -> the device's last report, with deviceAvailable and its token. */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** A device's FCM token -> the tokens of the devices that asked it for its location. */
    private final Map<String, Set<String>> requesters = new LinkedHashMap<>();
    private final List<JSONObject> outbox = new ArrayList<>();
    private final List<JSONObject> purchases = new ArrayList<>();
    /** bucket/key -> body. */
    private final Map<String, byte[]> objects = new LinkedHashMap<>();

    private HttpServer api;
    private HttpsServer s3;

    public static void main(String[] args) throws Exception {
        new BackendServer().start();
        System.out.println("API on port " + API_PORT + ", S3 on port " + S3_PORT + "; Ctrl-C stops");
    }

    public BackendServer start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        api = HttpServer.create(new InetSocketAddress(loopback, API_PORT), 0);
        api.createContext("/", this::api);
        api.start();
        SSLContext tls = tls();
        s3 = HttpsServer.create(new InetSocketAddress(loopback, S3_PORT), 0);
        s3.setHttpsConfigurator(new HttpsConfigurator(tls));
        s3.createContext("/", this::s3);
        s3.start();
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", new File("stubs/s3-regions.xml").getAbsolutePath());
        return this;
    }

    public void stop() {
        api.stop(0);
        s3.stop(0);
    }

    /** A key pair for 127.0.0.1 from keytool; the same store serves as this JVM's trust. */
    private static SSLContext tls() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "findfriends-s3-" + ProcessHandle.current().pid() + ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s3", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("s3", keys.getCertificate("s3"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    private void api(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().replaceFirst("^/api/", "").replaceFirst("^/", "");
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject answer;
            synchronized (this) {
                answer = "state".equals(name) ? state() : answer(name, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            }
            reply(exchange, answer == null ? 404 : 200, answer == null ? "{\"error\":\"unknown api " + name + "\"}" : answer.toString());
        } catch (Exception e) {
            reply(exchange, 400, JSONObject.quote(String.valueOf(e.getMessage())));
        }
    }

    private JSONObject answer(String name, JSONObject request) throws Exception {
        String key = request.optString("userId") + "/" + request.optString("serialNo");
        JSONObject device = devices.get(key);
        switch (name) {
            case "putGcmToken":
                // A registration without the device's serial number is refused.
                if (request.optString("serialNo").isEmpty()) return new JSONObject().put("success", false).put("error", "no serialNo");
                device = device == null ? new JSONObject() : device;
                device.put("userId", request.optString("userId")).put("serialNo", request.optString("serialNo"))
                        .put("token", request.getString("token")).put("platform", request.optString("platform"))
                        .put("deviceAvailable", true);
                devices.put(key, device);
                return new JSONObject().put("result", "true");
            case "deleteGcmToken":
                if (device == null) return new JSONObject().put("result", "false");
                device.remove("token");
                device.put("deviceAvailable", false);
                return new JSONObject().put("result", "true");
            case "updateDeviceAvailable":
                // "true" tells the device that it was removed and has to sign out.
                if (device != null && !device.optBoolean("deviceAvailable", true)) return new JSONObject().put("result", "true");
                devices.put(key, report(device, request).put("deviceAvailable", true));
                return new JSONObject().put("result", "false");
            case "updateLocationDetails":
            case "updateExtraDetails":
                return report(key, device, request);
            case "locationRequest":
                return push(request.getJSONArray("tokens"), new JSONObject().put("notification", "Hide")
                        .put("message", "App Open Service").put("fcmToken", request.optString("fcmToken")), request.optString("fcmToken"));
            case "sendFcmNotification":
                return push(request.getJSONArray("tokens"), new JSONObject()
                        .put("notification", "update map".equals(request.optString("msg")) ? "Hide" : "Show")
                        .put("message", request.optString("msg")).put("userId", request.optString("userId"))
                        .put("serialNo", request.optString("serialNo")).put("fcmToken", request.optString("fcmToken"))
                        .put("Item", request.has("data") ? request.get("data").toString() : JSONObject.NULL), null);
            case "uploadImage":
                return new JSONObject().put("result",
                        String.valueOf(objects.containsKey("findfriends/Find Friends/" + request.optString("userId") + "/profile.png")));
            case "subscription":
                purchases.add(request);
                return new JSONObject().put("result", "true");
            default:
                return null;
        }
    }

    private static JSONObject report(JSONObject device, JSONObject request) throws Exception {
        JSONObject merged = device == null ? new JSONObject() : device;
        for (java.util.Iterator<String> fields = request.keys(); fields.hasNext(); ) {
            String field = fields.next();
            if (!field.equals("deviceAvailable") && !field.equals("newToken") && !field.equals("requesterFcmToken")) {
                merged.put(field, request.get(field));
            }
        }
        return merged;
    }

    /**
     * Stores a device report. A known device hears whether it is still available (false once
     * signed out), an unknown one hears null; the tokens of devices that asked for its location
     * come back once as fcmTokens, with the requester's own token, which is also sent the report.
     */
    private JSONObject report(String key, JSONObject device, JSONObject request) throws Exception {
        Object available = device == null ? JSONObject.NULL : device.optBoolean("deviceAvailable", true);
        if (device == null || device.optBoolean("deviceAvailable", true)) {
            devices.put(key, report(device, request).put("time", System.currentTimeMillis()));
        }
        Set<String> tokens = device == null || !device.has("token") ? new LinkedHashSet<>()
                : requesters.getOrDefault(device.getString("token"), new LinkedHashSet<>());
        if (device != null && device.has("token")) requesters.remove(device.getString("token"));
        if (request.has("requesterFcmToken")) {
            tokens.add(request.getString("requesterFcmToken"));
            // The device that asked for this location hears the report as a map update.
            push(new JSONArray().put(request.getString("requesterFcmToken")), new JSONObject().put("notification", "Hide")
                    .put("message", "update map").put("userId", request.optString("userId"))
                    .put("serialNo", request.optString("serialNo")).put("Item", report(null, request).toString()), null);
        }
        long now = System.currentTimeMillis();
        JSONObject answer = new JSONObject().put("time", now).put("sTime", now)
                .put("deviceAvailable", available).put("sendFcmFromServer", true);
        if (request.optBoolean("newToken") || !tokens.isEmpty()) {
            answer.put("newToken", true).put("fcmTokens", new JSONArray(tokens));
        }
        return answer;
    }

    /** Queues a push for each token and, for a location request, remembers who asked. */
    private JSONObject push(JSONArray tokens, JSONObject data, String requester) throws Exception {
        for (int i = 0; i < tokens.length(); i++) {
            outbox.add(new JSONObject().put("to", tokens.getString(i)).put("data", data));
            if (requester != null && !requester.isEmpty()) {
                requesters.computeIfAbsent(tokens.getString(i), t -> new LinkedHashSet<>()).add(requester);
            }
        }
        return new JSONObject().put("result", "true").put("sent", tokens.length());
    }

    private JSONObject state() throws Exception {
        JSONObject stored = new JSONObject();
        for (Map.Entry<String, byte[]> object : objects.entrySet()) stored.put(object.getKey(), object.getValue().length);
        return new JSONObject().put("devices", new JSONObject(devices)).put("outbox", new JSONArray(outbox))
                .put("purchases", new JSONArray(purchases)).put("objects", stored);
    }

    private void s3(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring(1);
        try {
            if (!exchange.getRequestMethod().equals("PUT")) {
                reply(exchange, 405, "");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            if (sha != null && sha.startsWith("STREAMING-")) body = dechunk(body);
            StringBuilder etag = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) etag.append(String.format("%02x", b));
            synchronized (this) {
                objects.put(key, body);
            }
            exchange.getResponseHeaders().add("ETag", "\"" + etag + "\"");
            reply(exchange, 200, "");
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    /** aws-chunked: "hex-size;chunk-signature=...\r\n" then the data and "\r\n", until size 0. */
    private static byte[] dechunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') lineEnd++;
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
