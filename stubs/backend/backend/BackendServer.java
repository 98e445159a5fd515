/*
 * The constructor reads the data file and resets every route shop to status 0 with no visit or
 * departure time, stamping it with its driver's vehicle number and name. handle and shop() are
 * synchronized, so requests and test reads run one at a time. Each successful POST to /api/login
 * adds a new token. Every other call must carry a known token in the form body or query string,
 * and serve then routes it. A request that throws gets 400 with an empty object, and a known point
 * on an unhandled path gets 404. Positions, reviews and problems stay in the public lists for
 * tests to read.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's backend server (the real one can't be had): a small HTTP server on
 * 127.0.0.1:80 under /api that serves the drivers and route shops of backend-data.json. It checks
 * the salted SHA-1 password, issues tokens, and records positions, visits, departures, reviews and
 * problems in memory, refusing unknown tokens with "Authentication error.". Answers are UTF-8 JSON.
 */
public class BackendServer {

    public static final String DATA_FILE = "stubs/backend/backend-data.json";

    private final JSONObject mData;
    private final Map<String, JSONObject> mTokens = new HashMap<>();
    public final List<Map<String, String>> positions = new ArrayList<>();
    public final List<Map<String, String>> reviews = new ArrayList<>();
    public final List<Map<String, String>> problems = new ArrayList<>();
    private HttpServer mServer;

    public BackendServer() throws Exception {
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        for (JSONObject driver : list(mData.getJSONArray("drivers"))) {
            for (JSONObject shop : list(driver.getJSONArray("shops"))) {
                shop.put("status", 0);
                shop.put("vehicle_number", driver.getString("vehicle_number"));
                shop.put("driver", driver.getString("driver"));
                shop.put("actual_time", JSONObject.NULL);
                shop.put("actual_time_departure", JSONObject.NULL);
            }
        }
    }

    public static BackendServer start() throws Exception {
        BackendServer backend = new BackendServer();
        backend.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        backend.mServer.createContext("/api/", backend::handle);
        backend.mServer.start();
        return backend;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * The stored shop with this id, as the server answers it.
     */
    public synchronized JSONObject shop(int id) throws Exception {
        for (JSONObject driver : list(mData.getJSONArray("drivers"))) {
            for (JSONObject shop : list(driver.getJSONArray("shops"))) {
                if (shop.getInt("id") == id) {
                    return shop;
                }
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            boolean post = exchange.getRequestMethod().equals("POST");
            if (path.equals("/api/login") && post) {
                answer = login(new JSONObject(body));
            } else {
                Map<String, String> params = parse(post ? body : exchange.getRequestURI().getRawQuery());
                JSONObject driver = mTokens.get(params.get("token"));
                if (driver == null) {
                    answer.put("success", false).put("message", "Authentication error.");
                } else {
                    answer = serve(path, post, params, driver);
                }
            }
        } catch (Exception e) {
            code = 400;
            answer = new JSONObject();
        }
        if (answer == null) {
            code = 404;
            answer = new JSONObject();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject login(JSONObject request) throws Exception {
        for (JSONObject driver : list(mData.getJSONArray("drivers"))) {
            if (driver.getString("login").equalsIgnoreCase(request.getString("login"))
                    && sha1(driver.getString("password") + mData.getString("salt")).equals(request.getString("password"))) {
                String token = UUID.randomUUID().toString();
                mTokens.put(token, driver);
                return new JSONObject().put("success", true).put("token", token)
                        .put("server_time", now()).put("shops_to_visit", driver.getJSONArray("shops"));
            }
        }
        return new JSONObject().put("success", false).put("message", "Invalid parameters");
    }

    private JSONObject serve(String path, boolean post, Map<String, String> params, JSONObject driver) throws Exception {
        JSONObject ok = new JSONObject().put("success", true);
        if (path.equals("/api/visits") && post) {
            positions.add(params);
            return ok;
        }
        if (path.equals("/api/visits") && !params.containsKey("point_id")) {
            return ok.put("shops_to_visit", driver.getJSONArray("shops"));
        }
        JSONObject shop = null;
        for (JSONObject candidate : list(driver.getJSONArray("shops"))) {
            if (String.valueOf(candidate.getInt("id")).equals(params.get("point_id"))) {
                shop = candidate;
            }
        }
        if (shop == null) {
            return new JSONObject().put("success", false).put("message", "Invalid parameters");
        }
        switch (path) {
            case "/api/visits":
                shop.put("status", 1).put("actual_time", params.get("time"));
                return ok;
            case "/api/actual-time-departure":
                shop.put("actual_time_departure", params.get("time"));
                return ok;
            case "/api/acceptance-goods":
                reviews.add(params);
                return ok;
            case "/api/acceptance-problem":
                problems.add(params);
                return ok;
            default:
                return null;
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static List<JSONObject> list(JSONArray array) throws Exception {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
