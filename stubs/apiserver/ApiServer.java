package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's API server, which can't be had here. It serves the endpoints of
 * NetworkManager.API on loopback from the data files beside it (users, servers, FAQ, CA), keeps
 * sign-ups and receipts in memory, and serves each server's profile and CA. It also listens on the
 * port that its profiles name, as the VPN server's plain stand-in: it accepts a connection and
 * holds it open, carrying no traffic.
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=apiserver.ApiServer
 */
public class ApiServer {

    public static final int HTTP_PORT = 18080;
    public static final int VPN_PORT = 11194;
    public static final String WRONG_LOGIN = "Wrong username or password";

    private static final File DATA = new File("stubs/apiserver");

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final JsonArray users;
    private final JsonArray servers;
    private final JsonArray faq;
    private final String ca;
    private final int vpnPort;
    private final HttpServer http;
    private ServerSocket vpnListener;
    private final List<Socket> vpnClients = new CopyOnWriteArrayList<>();

    public ApiServer(int httpPort, int vpnPort) throws IOException {
        users = read("users.json").getAsJsonArray();
        servers = read("servers.json").getAsJsonArray();
        faq = read("faq.json").getAsJsonArray();
        ca = text("ca.crt");
        this.vpnPort = vpnPort;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(HTTP_PORT, VPN_PORT).start();
        System.out.println("API stand-in on port " + HTTP_PORT + ", VPN stand-in on port " + VPN_PORT);
    }

    public ApiServer start() throws IOException {
        http.start();
        vpnListener = new ServerSocket(vpnPort, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptVpnConnections, "vpn-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    /** The servers' data, which a test may change before the app asks for the list. */
    public JsonArray servers() {
        return servers;
    }

    /** Stops the VPN server's stand-in alone: its connections drop and nothing listens on its port. */
    public void closeVpnPort() throws IOException {
        vpnListener.close();
        for (Socket client : vpnClients) {
            client.close();
        }
    }

    public void stop() throws IOException {
        http.stop(0);
        closeVpnPort();
    }

    private void acceptVpnConnections() {
        ServerSocket listener = vpnListener;
        while (!listener.isClosed()) {
            try {
                final Socket client = listener.accept();
                vpnClients.add(client);
                Thread holder = new Thread(() -> {
                    try (Socket held = client; InputStream in = held.getInputStream()) {
                        while (in.read() != -1) {
                            // holds the connection until the client closes it
                        }
                    } catch (IOException ignored) {
                    }
                });
                holder.setDaemon(true);
                holder.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(exchange);
        String host = exchange.getRequestHeaders().getFirst("Host");
        Object answer;
        synchronized (this) {
            switch (path) {
                case "/vpn-client/json/login":
                    answer = login(form.get("email"), form.get("password"));
                    break;
                case "/vpn-client/json/servers":
                    answer = servers(form.get("email"), form.get("password"), host);
                    break;
                case "/vpn-client/json/subscription":
                    answer = subscription(form.get("email"), form.get("password"));
                    break;
                case "/vpn-client/json/my-ip":
                    answer = object("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
                    break;
                case "/vpn-client/json/android/faq":
                    answer = object("faq", faq);
                    break;
                case "/vpn-client/mobile/play/receipt":
                    answer = receipt(form.get("username"), form.get("purchase_token"));
                    break;
                case "/vpn-client/mobile/signup":
                    answer = signup(form.get("email"), form.get("username"), form.get("password"));
                    break;
                case "/vpn-client/mobile/verify":
                    answer = verify(form.get("email"), form.get("code"));
                    break;
                default:
                    answer = file(path, host);
            }
        }
        if (answer == null) {
            send(exchange, 404, "text/plain", "Not found");
        } else if (answer instanceof String) {
            send(exchange, 200, "application/octet-stream", (String) answer);
        } else {
            send(exchange, 200, "application/json", gson.toJson((JsonElement) answer));
        }
    }

    private JsonObject login(String login, String password) {
        JsonObject user = findUser(login, password);
        if (user == null) {
            return object("error", true, "message", WRONG_LOGIN);
        }
        if (!user.get("verified").getAsBoolean()) {
            return object("error", true, "message", "Please verify your email first");
        }
        return object("error", false, "message", "");
    }

    private JsonObject servers(String login, String password, String host) {
        JsonObject user = findUser(login, password);
        if (user == null || !user.get("verified").getAsBoolean()) {
            return object("error", true, "logout", true, "message", WRONG_LOGIN);
        }
        JsonArray list = new JsonArray();
        for (JsonElement element : servers) {
            JsonObject server = element.getAsJsonObject();
            String files = "http://" + host + "/files/" + server.get("id").getAsString();
            JsonObject geo = object("latitude", server.get("latitude"), "longitude", server.get("longitude"));
            list.add(object("name", server.get("name"), "ovpn", files + "/profile.ovpn", "ca", files + "/ca.crt",
                    "fastest", false, "access", server.get("free").getAsBoolean() || user.get("premium").getAsBoolean(),
                    "geo", geo, "ips", server.get("ips")));
        }
        return object("error", false, "logout", false, "servers", list);
    }

    private JsonObject subscription(String login, String password) {
        JsonObject user = findUser(login, password);
        return user == null ? object("subscription", false, "message", WRONG_LOGIN)
                : object("subscription", user.get("premium").getAsBoolean(), "message", "");
    }

    private JsonObject receipt(String username, String token) {
        JsonObject user = findUser(username, null);
        if (user == null || token == null || token.isEmpty()) {
            return object("error", true, "message", "The receipt names no known user or purchase");
        }
        user.addProperty("premium", true);
        return object("error", false, "message", "");
    }

    private JsonObject signup(String email, String username, String password) {
        if (email == null || username == null || password == null) {
            return object("success", false, "message", "Email, username and password are needed");
        }
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").getAsString().equalsIgnoreCase(username)) {
                return object("success", false, "message", "This username is taken");
            }
            if (user.get("email").getAsString().equalsIgnoreCase(email)) {
                return object("success", false, "message", "This email is registered already");
            }
        }
        String code = String.format("%06d", random.nextInt(1000000));
        users.add(object("username", username, "email", email, "password", password, "verified", false,
                "premium", false, "code", code));
        System.out.println("Verification code for " + email + ": " + code);
        return object("success", true, "message", "");
    }

    private JsonObject verify(String email, String code) {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("email").getAsString().equalsIgnoreCase(email) && user.has("code")) {
                if (!user.get("code").getAsString().equals(code)) {
                    return object("success", false, "message", "Wrong verification code");
                }
                user.remove("code");
                user.addProperty("verified", true);
                return object("success", true, "message", "");
            }
        }
        return object("success", false, "message", "No sign-up is waiting for this email");
    }

    private String file(String path, String host) {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("files")) {
            return null;
        }
        for (JsonElement element : servers) {
            if (element.getAsJsonObject().get("id").getAsString().equals(parts[2])) {
                if (parts[3].equals("ca.crt")) {
                    return ca;
                }
                if (parts[3].equals("profile.ovpn")) {
                    String vpnHost = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
                    return "client\ndev tun\nproto tcp-client\nremote " + vpnHost + " " + vpnPort
                            + "\nauth-user-pass\nca ca.crt\n";
                }
            }
        }
        return null;
    }

    /** The user whose username or email is login, with that password unless password is null. */
    private JsonObject findUser(String login, String password) {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            boolean named = user.get("username").getAsString().equalsIgnoreCase(String.valueOf(login))
                    || user.get("email").getAsString().equalsIgnoreCase(String.valueOf(login));
            if (named && (password == null || user.get("password").getAsString().equals(password))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject object(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.add((String) pairs[i], gson.toJsonTree(pairs[i + 1]));
        }
        return object;
    }

    private static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(text(name));
    }

    private static String text(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            body = out.toByteArray();
        }
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
