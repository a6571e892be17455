/*
 * Stand-in for the analytics backend the io.belriza SDK reports to: a JDK HttpServer on 127.0.0.1
 * (port chosen at start) that takes the SDK's JSON POSTs, stores what it is sent per install and
 * answers from it. An unknown API token gets 401. Attribution is computed from the request:
 * organic without campaign data, else the campaign (utm_campaign), channel (utm_medium) and
 * partner (utm_source) of the deep link or install referrer.
 */
package stubs.belriza;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Pattern NAME = Pattern.compile("[a-z][a-z0-9_]*");

    /** What the backend knows of one install. */
    public static final class Install {
        public final String id;
        public volatile String userId;
        public volatile String firebaseAppInstanceId;
        public volatile String platform;
        public volatile String sdkVersion;
        public volatile boolean anonymized;
        public volatile int testGroup;
        public volatile String belrizaUserId;
        public volatile JSONObject attribution;
        public volatile int attributionRequests;
        public volatile JSONObject lastAttributionRequest;
        public final List<JSONObject> events = new CopyOnWriteArrayList<>();

        Install(String id) {
            this.id = id;
        }
    }

    private final Set<String> apiTokens;
    private final Map<String, Install> installs = new ConcurrentHashMap<>();
    private final Map<String, String> affiliateLinks = new ConcurrentHashMap<>();
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final AtomicInteger failures = new AtomicInteger();
    private HttpServer server;

    public BackendServer(String... apiTokens) {
        this.apiTokens = new HashSet<>(Arrays.asList(apiTokens));
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The install with the id, or null when the backend never heard of it. */
    public Install install(String installInstanceId) {
        return installs.get(installInstanceId);
    }

    /** "installId chainId" of an affiliate link this backend made, or null. */
    public String affiliateLinkOwner(String link) {
        return affiliateLinks.get(link);
    }

    /** The next n requests fail with 503, as an overloaded backend would. */
    public void failNextRequests(int n) {
        failures.set(n);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, new JSONObject().put("error", "method not allowed"));
                return;
            }
            String token = exchange.getRequestHeaders().getFirst("X-Api-Token");
            if (token == null || !apiTokens.contains(token)) {
                send(exchange, 401, new JSONObject().put("error", "invalid API token"));
                return;
            }
            if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                send(exchange, 503, new JSONObject().put("error", "unavailable"));
                return;
            }
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            Install install = installs.computeIfAbsent(body.getString("install_instance_id"), this::newInstall);
            install.platform = exchange.getRequestHeaders().getFirst("X-Platform");
            install.sdkVersion = exchange.getRequestHeaders().getFirst("X-Sdk-Version");
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/v1/events":
                    String problem = invalidEvent(body.getJSONObject("event"));
                    if (problem != null) {
                        send(exchange, 400, new JSONObject().put("error", problem));
                        return;
                    }
                    install.events.add(body);
                    send(exchange, 200, new JSONObject());
                    return;
                case "/v1/user-id":
                    install.userId = body.getString("user_id");
                    send(exchange, 200, new JSONObject());
                    return;
                case "/v1/firebase-id":
                    install.firebaseAppInstanceId = body.getString("firebase_app_instance_id");
                    send(exchange, 200, new JSONObject());
                    return;
                case "/v1/anonymize":
                    install.anonymized = true;
                    install.userId = null;
                    install.firebaseAppInstanceId = null;
                    send(exchange, 200, new JSONObject());
                    return;
                case "/v1/attribution":
                    send(exchange, 200, attribute(install, body));
                    return;
                case "/v1/affiliate-links":
                    String link = getUrl() + "/a/" + counter.incrementAndGet();
                    affiliateLinks.put(link, install.id + " " + body.optString("chain_id", ""));
                    send(exchange, 200, new JSONObject().put("link", link));
                    return;
                case "/v1/retargeting/validate":
                    String url = body.getString("url");
                    Map<String, String> params = query(URI.create(url).getRawQuery());
                    boolean valid = params.containsKey("utm_campaign");
                    JSONObject answer = new JSONObject().put("valid", valid);
                    if (valid) {
                        JSONObject parameters = new JSONObject();
                        for (Map.Entry<String, String> e : params.entrySet()) {
                            if (e.getKey().startsWith("utm_")) {
                                parameters.put(e.getKey(), e.getValue());
                            }
                        }
                        answer.put("parameters", parameters);
                        // an install not attributed yet is new; an attributed one returns by a link
                        // other than the one it was attributed from
                        JSONObject last = install.lastAttributionRequest;
                        if (install.attribution == null) {
                            install.attribution = attribution(install, params, "install", "new");
                        } else if (last == null || !url.equals(last.optString("deep_link"))) {
                            install.attribution = attribution(install, params, "reattribution", "returning");
                        }
                    } else if (install.attribution == null) {
                        install.attribution = attribution(install, Collections.emptyMap(), "install", "new");
                    }
                    send(exchange, 200, answer.put("attribution", install.attribution));
                    return;
                default:
                    send(exchange, 404, new JSONObject().put("error", "unknown path " + path));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, jsonError(e));
        }
    }

    private Install newInstall(String id) {
        Install install = new Install(id);
        install.testGroup = 1 + Math.floorMod(id.hashCode(), 4);
        install.belrizaUserId = "bz-" + counter.incrementAndGet();
        return install;
    }

    /**
     * The first request attributes the install from its deep link, else its referrer. A
     * re-attribution request with campaign data re-attributes it; without, the attribution stays.
     */
    private JSONObject attribute(Install install, JSONObject body) throws JSONException {
        install.attributionRequests++;
        install.lastAttributionRequest = body;
        String deepLink = body.isNull("deep_link") ? null : body.getString("deep_link");
        String referrer = body.isNull("referrer") ? null : body.getString("referrer");
        Map<String, String> params = deepLink != null ? query(URI.create(deepLink).getRawQuery()) : Collections.emptyMap();
        if (!params.containsKey("utm_campaign") && referrer != null) {
            params = query(referrer);
        }
        boolean campaignData = params.containsKey("utm_campaign");
        if (body.optBoolean("reattribution") && install.attribution != null) {
            if (campaignData) {
                install.attribution = attribution(install, params, "reattribution", "returning");
            }
        } else {
            install.attribution = attribution(install, params, "install", "new");
        }
        return install.attribution;
    }

    private JSONObject attribution(Install install, Map<String, String> params, String type, String userType) throws JSONException {
        boolean organic = !params.containsKey("utm_campaign");
        String campaign = organic ? "organic" : params.get("utm_campaign");
        String channel = organic ? "organic" : params.getOrDefault("utm_medium", "unknown");
        String partner = organic ? "organic" : params.getOrDefault("utm_source", "unknown");
        return new JSONObject()
            .put("type", type)
            .put("user_type", userType)
            .put("redownload", false)
            .put("belriza_user_id", install.belrizaUserId)
            .put("test_group", install.testGroup)
            .put("created_at", System.currentTimeMillis())
            .put("campaign", new JSONObject().put("id", id("campaign", campaign)).put("name", campaign)
                .put("type", organic ? "organic" : params.getOrDefault("campaign_type", "paid")).put("organic", organic))
            .put("channel", new JSONObject().put("id", id("channel", channel)).put("name", channel)
                .put("incent", "true".equals(params.get("incent"))))
            .put("partner", new JSONObject().put("id", id("partner", partner)).put("name", partner))
            .put("source_id", params.containsKey("source_id") ? params.get("source_id") : JSONObject.NULL)
            .put("source_bundle_id", params.containsKey("source_bundle_id") ? params.get("source_bundle_id") : JSONObject.NULL)
            .put("source_placement", params.containsKey("source_placement") ? params.get("source_placement") : JSONObject.NULL)
            .put("adset_id", params.containsKey("adset_id") ? params.get("adset_id") : JSONObject.NULL);
    }

    /** Organic entries are 0; other names get ids 1, 2, ... in order of first use, per kind. */
    private int id(String kind, String name) {
        if ("organic".equals(name)) {
            return 0;
        }
        return ids.computeIfAbsent(kind + ":" + name, k -> (int) ids.keySet().stream().filter(x -> x.startsWith(kind + ":")).count() + 1);
    }

    private static String invalidEvent(JSONObject event) throws JSONException {
        if (!NAME.matcher(event.getString("name")).matches()) {
            return "invalid event name";
        }
        JSONObject dimensions = event.getJSONObject("dimensions");
        for (java.util.Iterator<String> keys = dimensions.keys(); keys.hasNext(); ) {
            if (!NAME.matcher(keys.next()).matches()) {
                return "invalid dimension name";
            }
        }
        if (event.has("value") && !Double.isFinite(event.getDouble("value"))) {
            return "invalid value";
        }
        JSONObject money = event.optJSONObject("money");
        if (money != null && !money.getString("currency").matches("[A-Z]{3}")) {
            return "invalid currency";
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.putIfAbsent(key, value);
        }
        return params;
    }

    private static JSONObject jsonError(Exception e) {
        try {
            return new JSONObject().put("error", String.valueOf(e.getMessage()));
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
