// Stand-in for the RongCloud chat service (im.playhost.example): sessions, private and room messages, conversations and read marks.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ChatService {
    private static final Map<String, String> sessionUsers = new HashMap<>();
    private static final Map<String, String> currentSessions = new HashMap<>();
    private static final List<JsonObject> messages = new ArrayList<>();
    private static final Map<String, Set<String>> roomMembers = new HashMap<>();
    private static final Map<String, Long> readUpTo = new HashMap<>();
    private static long seq;

    private record Reply(int status, Object body) {
    }

    public static void install(HttpServer server) {
        for (String path : new String[]{"/connect", "/messages", "/chatrooms", "/conversations"}) {
            server.createContext(path, ChatService::handle);
        }
    }

    public static synchronized void reset() {
        sessionUsers.clear();
        currentSessions.clear();
        messages.clear();
        roomMembers.clear();
        readUpTo.clear();
        seq = 0;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        Reply reply;
        synchronized (ChatService.class) {
            reply = answer(exchange.getRequestMethod() + " " + path[0], path, params, StubServer.bearer(exchange));
        }
        StubServer.send(exchange, reply.status(), reply.body());
    }

    private static Reply answer(String route, String[] path, Map<String, String> params, String session) {
        if (route.equals("GET connect")) {
            String user = AppServer.userIdForToken(params.get("token"));
            if (user == null) return error(401, "bad token");
            String newSession = UUID.randomUUID().toString();
            sessionUsers.put(newSession, user);
            currentSessions.put(user, newSession);
            JsonObject body = new JsonObject();
            body.addProperty("userId", user);
            body.addProperty("session", newSession);
            return new Reply(200, body);
        }
        String user = session == null ? null : sessionUsers.get(session);
        if (user == null) return error(401, "not connected");
        if (!session.equals(currentSessions.get(user))) return error(409, "connected elsewhere");
        JsonObject body = new JsonObject();
        switch (route) {
            case "POST messages":
                if (params.get("type") == null || params.get("targetId") == null || params.get("objectName") == null) {
                    return error(400, "type, targetId and objectName needed");
                }
                JsonObject message = new JsonObject();
                message.addProperty("seq", ++seq);
                message.addProperty("uid", UUID.randomUUID().toString());
                message.addProperty("type", params.get("type"));
                message.addProperty("targetId", params.get("targetId"));
                message.addProperty("senderUserId", user);
                message.addProperty("objectName", params.get("objectName"));
                message.add("content", JsonParser.parseString(params.getOrDefault("content", "{}")));
                message.addProperty("sentTime", System.currentTimeMillis());
                messages.add(message);
                if (!params.get("type").equals("private")) {
                    roomMembers.computeIfAbsent(params.get("targetId"), k -> new HashSet<>()).add(user);
                }
                body.add("uid", message.get("uid"));
                body.add("sentTime", message.get("sentTime"));
                return new Reply(200, body);
            case "GET messages":
                long since = Long.parseLong(params.getOrDefault("since", "0"));
                JsonArray list = new JsonArray();
                for (JsonObject m : messages) {
                    if (m.get("seq").getAsLong() > since && visible(m, user)) list.add(asSeenBy(m, user));
                }
                body.add("messages", list);
                return new Reply(200, body);
            case "POST chatrooms":
                if (path.length != 3 || !path[2].equals("join")) return error(404, "no such call");
                roomMembers.computeIfAbsent(path[1], k -> new HashSet<>()).add(user);
                return new Reply(200, body);
            case "GET conversations":
                body.add("conversations", conversations(user));
                return new Reply(200, body);
            case "POST conversations":
                if (path.length != 4 || !path[3].equals("read")) return error(404, "no such call");
                readUpTo.put(user + "|" + path[1] + "|" + path[2], seq);
                return new Reply(200, body);
            default:
                return error(404, "no such call");
        }
    }

    /** Private messages to or from the user; others those of rooms the user joined (or sent to). */
    private static boolean visible(JsonObject message, String user) {
        String target = message.get("targetId").getAsString();
        if (message.get("senderUserId").getAsString().equals(user)) return true;
        if (message.get("type").getAsString().equals("private")) return target.equals(user);
        return roomMembers.getOrDefault(target, Set.of()).contains(user);
    }

    /** The message with targetId naming the conversation as the user sees it (the other user of a private chat). */
    private static JsonObject asSeenBy(JsonObject message, String user) {
        JsonObject copy = message.deepCopy();
        String sender = message.get("senderUserId").getAsString();
        if (message.get("type").getAsString().equals("private") && !sender.equals(user)) copy.addProperty("targetId", sender);
        return copy;
    }

    /** The user's conversations (chat rooms aside), latest first, with the count unread since the last read mark. */
    private static JsonArray conversations(String user) {
        Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (JsonObject m : messages) {
            if (!visible(m, user) || m.get("type").getAsString().equals("chatroom")) continue;
            JsonObject seen = asSeenBy(m, user);
            String key = user + "|" + seen.get("type").getAsString() + "|" + seen.get("targetId").getAsString();
            JsonObject row = rows.computeIfAbsent(key, k -> new JsonObject());
            row.add("type", seen.get("type"));
            row.add("targetId", seen.get("targetId"));
            row.add("latestMessage", seen);
            boolean unread = !m.get("senderUserId").getAsString().equals(user) && m.get("seq").getAsLong() > readUpTo.getOrDefault(key, 0L);
            row.addProperty("unreadCount", (row.has("unreadCount") ? row.get("unreadCount").getAsInt() : 0) + (unread ? 1 : 0));
        }
        List<JsonObject> sorted = new ArrayList<>(rows.values());
        sorted.sort(Comparator.comparingLong((JsonObject r) -> r.getAsJsonObject("latestMessage").get("seq").getAsLong()).reversed());
        JsonArray array = new JsonArray();
        sorted.forEach(array::add);
        return array;
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(status, body);
    }
}
