/*
 * Serves fixed answers over HTTP from a JDK HttpServer whose handlers run on a cached thread pool.
 * The constructor binds the server and registers every path, start begins serving, and stop closes
 * both the server and the pool. The api path merges the query fields with, for POST, the body's
 * form fields. It then checks in turn for data, for the MD5 signature and for a known action, and
 * answers the code of the first check that fails with HTTP 200. Download bodies repeat one 64 KB
 * block filled from a Random seeded with 7, so every run sends the same bytes, and a size of 0
 * sends no body.
 */
package com.belvilix.easynet.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the app's own back end, which can't be had: a small HTTP server bound to
 * 127.0.0.1 only, with plain JDK classes so it also runs on its own
 * ({@code java stubs/com/belvilix/easynet/backend/BackendServer.java 8780}; port 0 picks a free
 * port, which is printed).
 *
 * <ul>
 * <li>{@code POST /view/portal/api.php} with form fields {@code data} (JSON with an
 * {@code action}) and {@code v} (MD5 of data + the signing salt): answers
 * {@code {"status":{"code":0},"data":{..}}} with the settings of the action
 * ({@code lock_controller}, {@code switch}); code 1 for an unknown action, 2 for a bad
 * signature, 3 for a request without data.</li>
 * <li>{@code GET /update.json}: the update information for com.update.sdk UpdateManager.</li>
 * <li>{@code GET /update/easynet.apk}: the update download.</li>
 * <li>{@code GET /speedtest?size=N}: N bytes (default 10 MB, at most 512 MB) for the speed test.</li>
 * </ul>
 */
public class BackendServer {

    public static final String API_PATH = "/view/portal/api.php";
    public static final String SIGN_SALT = "YOUR_SIGN_SALT";
    static final long DEFAULT_TEST_SIZE = 10L * 1024 * 1024;
    static final long MAX_TEST_SIZE = 512L * 1024 * 1024;

    /** The settings each api.php action answers with. */
    static final Map<String, Map<String, Object>> ACTIONS = new HashMap<>();
    /** The update offered to UpdateManager. */
    static final Map<String, Object> UPDATE = new LinkedHashMap<>();
    static final long UPDATE_APK_SIZE = 2L * 1024 * 1024;

    static {
        Map<String, Object> lock = new LinkedHashMap<>();
        lock.put("flow", 500);
        lock.put("prevent_times", 1);
        lock.put("flow_none", 50);
        lock.put("times_day", 3);
        lock.put("time_show", "0-24");
        lock.put("times_compensate", 15);
        lock.put("switch4x", 1);
        lock.put("delayshow", 4);
        lock.put("switchscreenoff", 1);
        lock.put("protectkill", 1);
        lock.put("switch_firewall_dialog", 1);
        lock.put("firewall_dialog_times_day", 1);
        ACTIONS.put("lock_controller", lock);

        Map<String, Object> switches = new LinkedHashMap<>();
        switches.put("splash_ads_switch", 1);
        ACTIONS.put("switch", switches);

        UPDATE.put("versionCode", 100);
        UPDATE.put("versionName", "2.0.0");
        UPDATE.put("title", "EasyNet 2.0.0 is available");
        UPDATE.put("description", "Faster speed test and a new Wi-Fi list.");
        UPDATE.put("forceUpdate", false);
    }

    private static final byte[] FILL = new byte[64 * 1024];

    static {
        new Random(7).nextBytes(FILL);
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleApi(exchange);
            }
        });
        server.createContext("/update.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleUpdateInfo(exchange);
            }
        });
        server.createContext("/update/easynet.apk", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sendBytes(exchange, UPDATE_APK_SIZE, "application/vnd.android.package-archive");
            }
        });
        server.createContext("/speedtest", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                long size = DEFAULT_TEST_SIZE;
                String value = parseForm(exchange.getRequestURI().getRawQuery()).get("size");
                try {
                    if (value != null) {
                        size = Math.max(0, Math.min(MAX_TEST_SIZE, Long.parseLong(value)));
                    }
                } catch (NumberFormatException e) {
                    sendJson(exchange, 400, "{\"error\":\"size must be a number\"}");
                    return;
                }
                sendBytes(exchange, size, "application/octet-stream");
            }
        });
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    void handleApi(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            form.putAll(parseForm(new String(readBody(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String data = form.get("data");
        if (data == null) {
            sendJson(exchange, 200, status(3, "no data"));
            return;
        }
        String sign = form.get("v");
        if (sign == null || !sign.equalsIgnoreCase(md5(data + SIGN_SALT))) {
            sendJson(exchange, 200, status(2, "bad sign"));
            return;
        }
        Matcher matcher = Pattern.compile("\"action\"\\s*:\\s*\"([^\"]*)\"").matcher(data);
        Map<String, Object> settings = matcher.find() ? ACTIONS.get(matcher.group(1)) : null;
        if (settings == null) {
            sendJson(exchange, 200, status(1, "unknown action"));
            return;
        }
        sendJson(exchange, 200, "{\"status\":{\"code\":0,\"msg\":\"ok\"},\"data\":" + toJson(settings) + "}");
    }

    void handleUpdateInfo(HttpExchange exchange) throws IOException {
        Map<String, Object> info = new LinkedHashMap<>(UPDATE);
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + getPort();
        }
        info.put("apkUrl", "http://" + host + "/update/easynet.apk");
        sendJson(exchange, 200, toJson(info));
    }

    private static String status(int code, String msg) {
        return "{\"status\":{\"code\":" + code + ",\"msg\":\"" + msg + "\"}}";
    }

    static String toJson(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append('"').append(e.getKey()).append("\":");
            Object value = e.getValue();
            if (value instanceof String) {
                sb.append('"').append(((String) value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            } else {
                sb.append(value);
            }
        }
        return sb.append('}').toString();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (IllegalArgumentException | IOException e) {
                // A malformed pair is skipped.
            }
        }
        return form;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        log(exchange, code, body.length);
    }

    private static void sendBytes(HttpExchange exchange, long size, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        OutputStream out = exchange.getResponseBody();
        try {
            long left = size;
            while (left > 0) {
                int n = (int) Math.min(FILL.length, left);
                out.write(FILL, 0, n);
                left -= n;
            }
        } finally {
            out.close();
        }
        log(exchange, 200, size);
    }

    private static void log(HttpExchange exchange, int code, long bytes) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code
                + " (" + bytes + " bytes)");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        BackendServer backend = new BackendServer(port);
        backend.start();
        System.out.println("EasyNet back end on http://127.0.0.1:" + backend.getPort());
    }
}
