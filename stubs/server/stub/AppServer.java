// Stand-in for the app server (users, chat tokens, friendships; session by cookie) and the sign-in service (/umeng).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AppServer {
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();
    private static final Map<String, String> userByOpenid = new HashMap<>();
    private static final Map<String, String> userBySession = new HashMap<>();
    private static final Map<String, String> userByToken = new HashMap<>();
    private static final Map<String, Set<String>> friends = new HashMap<>();
    private static final Map<String, String> invitations = new HashMap<>();
    private static final Map<String, JsonObject> profiles = new HashMap<>();
    private static final Set<String> refusedOpenids = new LinkedHashSet<>();
    private static int lastId;

    static {
        reset();
    }

    public static void install(HttpServer server) {
        server.createContext("/user", AppServer::user);
        server.createContext("/friendship", AppServer::friendship);
        server.createContext("/umeng", AppServer::umeng);
        // For tests: POST /stub/refuse_login (openid) makes the app server refuse that user's logins.
        server.createContext("/stub/refuse_login", exchange -> {
            String openid = StubServer.params(exchange).get("openid");
            synchronized (AppServer.class) {
                refusedOpenids.add(openid);
            }
            StubServer.send(exchange, 200, new JsonObject());
        });
    }

    public static synchronized void reset() {
        users.clear();
        userByOpenid.clear();
        userBySession.clear();
        userByToken.clear();
        friends.clear();
        invitations.clear();
        lastId = 0;
        refusedOpenids.clear();
        profiles.clear();
        for (Map.Entry<String, JsonElement> e : StubServer.readData("profiles.json").getAsJsonObject().entrySet()) {
            profiles.put(e.getKey(), e.getValue().getAsJsonObject());
        }
    }

    /** The user a chat token was given to, or null. */
    public static synchronized String userIdForToken(String token) {
        return userByToken.get(token);
    }

    private static void user(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StubServer.params(exchange);
        synchronized (AppServer.class) {
            String method = exchange.getRequestMethod();
            if (method.equals("POST") && path.equals("/user/game_login")) {
                String openid = params.get("openid");
                if (openid == null || openid.isEmpty() || refusedOpenids.contains(openid)) {
                    reply(exchange, 1000, null);
                    return;
                }
                String id = userByOpenid.computeIfAbsent(openid, k -> "u" + (++lastId));
                JsonObject user = new JsonObject();
                user.addProperty("id", id);
                user.addProperty("nickname", params.getOrDefault("nickname", ""));
                user.addProperty("portraitUri", params.getOrDefault("portrait", ""));
                users.put(id, user);
                String session = UUID.randomUUID().toString();
                userBySession.put(session, id);
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                JsonObject result = new JsonObject();
                result.addProperty("id", id);
                reply(exchange, 200, result);
            } else if (method.equals("GET") && path.equals("/user/get_token")) {
                String me = sessionUser(exchange);
                if (me == null) {
                    StubServer.send(exchange, 401, new JsonObject());
                    return;
                }
                String token = UUID.randomUUID().toString();
                userByToken.put(token, me);
                JsonObject result = new JsonObject();
                result.addProperty("userId", me);
                result.addProperty("token", token);
                reply(exchange, 200, result);
            } else if (method.equals("GET") && path.equals("/user/search")) {
                String nickname = params.getOrDefault("nickname", "");
                JsonArray result = new JsonArray();
                for (JsonObject user : users.values()) {
                    if (user.get("nickname").getAsString().contains(nickname)) result.add(user);
                }
                reply(exchange, 200, result);
            } else if (method.equals("GET") && users.containsKey(path.replaceFirst("^/user/?", ""))) {
                reply(exchange, 200, users.get(path.replaceFirst("^/user/?", "")));
            } else {
                StubServer.send(exchange, 404, new JsonObject());
            }
        }
    }

    private static void friendship(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StubServer.params(exchange);
        synchronized (AppServer.class) {
            String me = sessionUser(exchange);
            String method = exchange.getRequestMethod();
            if (me == null) {
                StubServer.send(exchange, 401, new JsonObject());
            } else if (method.equals("POST") && path.equals("/friendship/invite")) {
                String friendId = params.get("friendId");
                if (!users.containsKey(friendId)) {
                    StubServer.send(exchange, 404, new JsonObject());
                } else if (friendsOf(me).contains(friendId)) {
                    StubServer.send(exchange, 400, new JsonObject());
                } else {
                    friendsOf(me).add(friendId);
                    friendsOf(friendId).add(me);
                    invitations.put(me + "|" + friendId, params.getOrDefault("message", ""));
                    JsonObject result = new JsonObject();
                    result.addProperty("action", "Sent");
                    reply(exchange, 200, result);
                }
            } else if (method.equals("GET") && path.equals("/friendship/all")) {
                JsonArray result = new JsonArray();
                for (String id : friendsOf(me)) {
                    JsonObject row = new JsonObject();
                    row.addProperty("displayName", "");
                    row.addProperty("message", invitations.getOrDefault(me + "|" + id, invitations.get(id + "|" + me)));
                    row.add("user", users.get(id));
                    result.add(row);
                }
                reply(exchange, 200, result);
            } else {
                StubServer.send(exchange, 404, new JsonObject());
            }
        }
    }

    /** The sign-in service: GET gives a platform's profile; tests set it with POST and remove it with DELETE. */
    private static void umeng(HttpExchange exchange) throws IOException {
        String platform = exchange.getRequestURI().getPath().replaceFirst("^/umeng/?", "");
        synchronized (AppServer.class) {
            if (exchange.getRequestMethod().equals("DELETE")) {
                profiles.remove(platform);
                StubServer.send(exchange, 200, new JsonObject());
                return;
            }
            JsonObject profile = profiles.get(platform);
            StubServer.send(exchange, profile == null ? 404 : 200, profile == null ? new JsonObject() : profile);
        }
    }

    private static Set<String> friendsOf(String id) {
        return friends.computeIfAbsent(id, k -> new LinkedHashSet<>());
    }

    private static String sessionUser(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("session")) return userBySession.get(pair[1]);
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, JsonElement result) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        if (result != null) body.add("result", result);
        StubServer.send(exchange, 200, body);
    }
}
