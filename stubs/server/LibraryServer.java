// Stand-in for the library's web server: the account calls (index.php?r=soap/..., api/users.php) and the sync API, on loopback,
// reached through Java's proxy setting. Every account answer is JSON with "result": 5 done, 4 refused, 3 bad request.
package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class LibraryServer {

    static final int DONE = 5, REFUSED = 4, BAD = 3, PRICE = 100;

    private static final class Account {
        String password, name, puzzle, device, tell;
        boolean active;
        int credit;
        final List<String> purchases = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final HttpServer http;
    private final SyncService sync = new SyncService(this);

    private LibraryServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
    }

    public static LibraryServer start() throws IOException {
        LibraryServer server = new LibraryServer();
        server.http.start();
        System.setProperty("http.proxyHost", server.http.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.http.getAddress().getPort()));
        return server;
    }

    public void stop() {
        http.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public synchronized String puzzleOf(String email) {
        return accounts.get(email).puzzle;
    }

    public synchronized String tellOf(String email) {
        return accounts.get(email).tell;
    }

    public synchronized void giveCredit(String email, int amount) {
        accounts.get(email).credit += amount;
    }

    // The account a session was issued for, or null.
    String accountOf(String session) {
        return sessions.get(session);
    }

    // The device a session was opened on: the one registered with the account, unless the login named another.
    String deviceOf(String session) {
        return devices.get(session);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        synchronized (this) {
            if (path.startsWith("/api/sync/")) {
                answer = sync.handle(path, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            } else {
                Map<String, Object> out = new HashMap<>();
                out.put("result", answer(path, query(exchange.getRequestURI().getRawQuery()), out));
                answer = new JSONObject(out).toString();
            }
        }
        byte[] bytes = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return q;
    }

    private int answer(String path, Map<String, String> q, Map<String, Object> out) {
        if (path.equals("/api/users.php")) {
            return q.containsKey("newsid") && !q.getOrDefault("review", "").isEmpty() ? DONE : BAD;
        }
        String r = q.getOrDefault("r", "");
        String email = sessions.getOrDefault(q.get("session"), q.getOrDefault("id", q.getOrDefault("email", q.get("username"))));
        Account a = accounts.get(email);
        if (r.equals("soap/register")) {
            if (email == null || q.get("deviceId") == null) {
                return BAD;
            }
            if (a != null) {
                return REFUSED;
            }
            a = new Account();
            a.password = q.get("password");
            a.name = q.get("name");
            a.device = q.get("deviceId");
            a.puzzle = String.valueOf(10000 + new Random().nextInt(90000));
            accounts.put(email, a);
            return DONE;
        }
        if (a == null) {
            return REFUSED;
        }
        switch (r) {
            case "soap/activeuser":
                a.active |= a.puzzle.equals(q.get("puzzle"));
                return a.active ? DONE : REFUSED;
            case "soap/isActiveUser":
                return a.active && a.password.equals(q.get("pass")) ? DONE : REFUSED;
            case "soap/login":
                if (!a.password.equals(q.get("password"))) {
                    return REFUSED;
                }
                String session = UUID.randomUUID().toString();
                sessions.put(session, email);
                devices.put(session, q.getOrDefault("deviceId", a.device));
                out.put("session", session);
                out.put("name", a.name);
                out.put("email", email);
                out.put("credit", a.credit);
                out.put("purchase", a.purchases);
                return DONE;
            case "soap/resetPass":
                return DONE;
            case "soap/changePass":
                if (!a.password.equals(q.get("oldPass"))) {
                    return REFUSED;
                }
                a.password = q.get("newPass");
                return DONE;
            case "soap/setuserinfo":
                a.name = q.get("name");
                a.tell = q.get("tell");
                return DONE;
            case "soap/checkcredit":
                out.put("credit", a.credit);
                return DONE;
            case "soap/buybook":
                out.put("credit", a.credit);
                if (!a.purchases.contains(q.get("bookId"))) {
                    if (a.credit < PRICE) {
                        return REFUSED;
                    }
                    a.credit -= PRICE;
                    a.purchases.add(q.get("bookId"));
                }
                out.put("credit", a.credit);
                out.put("purchase", a.purchases);
                return DONE;
            case "soap/addreview":
                return q.getOrDefault("review", "").isEmpty() ? BAD : DONE;
        }
        return BAD;
    }
}
