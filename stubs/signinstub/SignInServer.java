// Stand-in for MYPass's sign-in server, for the tests and the example: the JDK's HTTP server on 127.0.0.1.
// It keeps its users, tokens and devices, checks names, passwords and saved tokens, builds the sign-in
// result from its own settings, and serves the float image and APK files.
package signinstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInServer {

    // The SDK's addresses as it sends them (AccountManager's REGISTER_URL, LOGIN_IMP_URL, LOGIN_SCHEME)
    private static final String DEVICE_PATH = "/aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9VQ2VudGVyL0RldmljZS9pbmRleA==";
    private static final String QUICK_PATH = "/aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9Vc2VyL2xvZ2luSW1w";
    private static final String LOGIN_ADDRESS = "eGlhb3hpOi8vbG9naW4/ZGF0YT0=";

    public final List<Map<String, String>> devices = new ArrayList<>();
    public final Map<String, byte[]> apks = new HashMap<>();
    public boolean autoLogin = true;
    public boolean showFloat;
    public boolean showNotice;
    public int badge;
    public String prefixes = "";
    public int latestVersion;
    public boolean forcedUpdate;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> openIds = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final HttpServer server;

    public SignInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(DEVICE_PATH, exchange -> {
            devices.add(form(exchange));
            reply(exchange, 200, "code=1".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext(QUICK_PATH, exchange -> json(() -> quickSignIn(exchange)));
        server.createContext("/login", exchange -> json(() -> login(exchange)));
        server.createContext("/float.png", exchange ->
                reply(exchange, 200, Files.readAllBytes(Paths.get("stubs", "float.png"))));
        server.createContext("/apk/", exchange -> {
            byte[] apk = apks.get(exchange.getRequestURI().getPath().substring(5));
            reply(exchange, apk == null ? 404 : 200, apk == null ? new byte[0] : apk);
        });
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String addUser(String name, String password) {
        String openId = "10" + (openIds.size() + 1);
        passwords.put(name, password);
        openIds.put(name, openId);
        return openId;
    }

    // The player's part on the login page: posts the name and password, answers the address it is sent to
    public String signInOnPage(String pageUrl, String name, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address() + "/login").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("name=" + encode(name) + "&password=" + encode(password) + "&data="
                    + encode(pageUrl.substring(pageUrl.indexOf('{')))).getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode() == 302 ? connection.getHeaderField("Location") : null;
    }

    private void login(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = form(exchange);
        String name = form.get("name");
        if (name == null || !form.get("password").equals(passwords.get(name))) {
            reply(exchange, 401, "Wrong name or password".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String openId = openIds.get(name);
        tokens.put(openId, UUID.randomUUID().toString());
        exchange.getResponseHeaders().set("Location",
                LOGIN_ADDRESS + result(openId, new JSONObject(form.get("data"))));
        reply(exchange, 302, new byte[0]);
    }

    private void quickSignIn(HttpExchange exchange) throws IOException, JSONException {
        JSONObject data = new JSONObject(form(exchange).get("data"));
        JSONObject accounts = data.getJSONObject("accounts");
        String answer = "code=2&msg=" + encode("Token expired, sign in again");
        for (Iterator<String> ids = accounts.keys(); ids.hasNext(); ) {
            String openId = ids.next();
            if (accounts.getString(openId).equals(tokens.get(openId))) {
                answer = "code=1&msg=" + encode(result(openId, data));
            }
        }
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    // The sign-in result, URL-encoded as the login address carries it
    private String result(String openId, JSONObject data) {
        String name = null;
        for (Map.Entry<String, String> entry : openIds.entrySet()) {
            if (entry.getValue().equals(openId)) {
                name = entry.getKey();
            }
        }
        String version = data.optString("version");
        String update = "";
        if ((version.isEmpty() ? 0 : Integer.parseInt(version)) < latestVersion) {
            update = "version=" + latestVersion + "&url=" + encode(address() + "/apk/update.apk")
                    + "&desc=" + encode("Version " + latestVersion) + "&forced=" + forcedUpdate;
        }
        return encode("openid=" + openId + "&username=" + encode(name) + "&token=" + tokens.get(openId)
                + "&auto_login=" + autoLogin + "&show_float=" + showFloat
                + "&float_img=" + encode(address() + "/float.png") + "&float_url=" + encode(address() + "/center")
                + "&show_notice=" + showNotice + "&notice_url=" + encode(address() + "/notice")
                + (prefixes == null ? "" : "&prefixs=" + encode(prefixes)) + "&update=" + encode(update) + "&badge=" + badge);
    }

    private interface JsonWork {
        void run() throws IOException, JSONException;
    }

    private static void json(JsonWork work) throws IOException {
        try {
            work.run();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                form.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
