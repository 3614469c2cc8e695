// Stand-in for the game server's Action Cable endpoint (ws://game-server.example:28080/cable), channel GameChannel.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import stub.GameServer.Game;
import stub.GameServer.Player;
import stub.GameServer.User;

public class GameCable {
    /** Guarded by GameServer.LOCK. */
    private static final List<Sub> subs = new ArrayList<>();

    private static class Sub {
        final WebSocket conn;
        final String identifier, code;

        Sub(WebSocket conn, String identifier, String code) {
            this.conn = conn;
            this.identifier = identifier;
            this.code = code;
        }
    }

    public static void start(int port) {
        CountDownLatch started = new CountDownLatch(1);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                String token = token(handshake.getResourceDescriptor());
                synchronized (GameServer.LOCK) {
                    if (GameServer.users.get(token) == null) {
                        conn.send("{\"type\":\"disconnect\",\"reason\":\"unauthorized\",\"reconnect\":false}");
                        conn.close();
                        return;
                    }
                }
                conn.setAttachment(token);
                // Rails Action Cable follows the welcome with a ping message every three seconds;
                // this stub sends no pings at all, so a client that watches for stale connections
                // never sees one.
                conn.send("{\"type\":\"welcome\"}");
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                command(conn, JsonParser.parseString(text).getAsJsonObject());
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                synchronized (GameServer.LOCK) {
                    subs.removeIf(s -> s.conn == conn);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                System.err.println("game cable: " + e);
                if (conn == null) started.countDown();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
        server.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String token(String resource) {
        String query = URI.create(resource).getRawQuery();
        for (String pair : query != null ? query.split("&") : new String[0]) {
            if (pair.startsWith("token=")) return URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Forgets every subscription (the games they named are gone). */
    static void clear() {
        subs.clear();
    }

    private static void command(WebSocket conn, JsonObject cmd) {
        String identifier = GameServer.str(cmd, "identifier");
        synchronized (GameServer.LOCK) {
            User u = GameServer.users.get(conn.<String>getAttachment());
            if (u == null) return;
            // Action Cable also takes an unsubscribe command that drops the subscription; this
            // stub ignores it and any other command, so a subscription lasts until its socket
            // closes and onClose removes it.
            switch (GameServer.str(cmd, "command")) {
                case "subscribe":
                    subscribe(conn, identifier, u);
                    break;
                case "message":
                    for (Sub s : subs) {
                        Game g = GameServer.games.get(s.code);
                        if (s.conn != conn || !s.identifier.equals(identifier) || g == null || g.player(u) == null) continue;
                        JsonElement data = cmd.get("data");
                        // Action Cable expects data as a JSON-encoded string and decodes it; this
                        // stub also accepts data sent as a JSON object.
                        perform(s, g, u, (data.isJsonPrimitive() ? JsonParser.parseString(data.getAsString()) : data).getAsJsonObject());
                        break;
                    }
                    break;
            }
        }
    }

    /** Subscribing joins a waiting room with space (a player may always come back); otherwise it is rejected. */
    private static void subscribe(WebSocket conn, String identifier, User u) {
        JsonObject id = JsonParser.parseString(identifier).getAsJsonObject();
        Game g = GameServer.games.get(GameServer.str(id, "code"));
        String before = g != null ? g.state : "";
        JsonObject reply = new JsonObject();
        reply.addProperty("identifier", identifier);
        if (g == null || !"GameChannel".equals(GameServer.str(id, "channel")) || (g.player(u) == null && !GameServer.join(g, u))) {
            reply.addProperty("type", "reject_subscription");
            conn.send(reply.toString());
            return;
        }
        Sub s = new Sub(conn, identifier, g.code);
        subs.add(s);
        reply.addProperty("type", "confirm_subscription");
        conn.send(reply.toString());
        if (!before.equals(g.state)) each(g, x -> state(g));
        each(g, x -> info(g, x));
        each(g, x -> players(g));
        to(s, menus(g, u));
    }

    /** Tells every subscriber of the game its state, the game and the players. */
    static void changed(Game g) {
        each(g, x -> state(g));
        each(g, x -> info(g, x));
        each(g, x -> players(g));
    }

    private static void perform(Sub s, Game g, User u, JsonObject d) {
        Player p = g.player(u);
        boolean playing = "playing".equals(g.state);
        boolean over = "over".equals(g.state);
        String action = GameServer.str(d, "action");
        int menuId = num(d, "clue_menu_id");
        JsonObject menu = null;
        JsonObject clue = null;
        for (JsonElement m : g.menus) {
            if (m.getAsJsonObject().get("id").getAsInt() == menuId) menu = m.getAsJsonObject();
            for (JsonElement c : m.getAsJsonObject().getAsJsonArray("clue_tpls")) {
                if (c.getAsJsonObject().get("id").getAsInt() == num(d, "clue_tpl_id")) {
                    menu = m.getAsJsonObject();
                    clue = c.getAsJsonObject();
                }
            }
        }
        switch (action) {
            case "game_players":
                to(s, players(g));
                break;
            case "timelines":
                to(s, timelines(g, num(d, "user_id")));
                break;
            case "all_timelines":
                to(s, timelines(g, 0));
                break;
            case "set_introduction":
                if (!over) p.introduction = GameServer.str(d, "introduction");
                to(s, timelines(g, u.id));
                break;
            case "create_timeline":
            case "update_timeline":
            case "destroy_timeline":
                if (!over) editTimeline(g, u, action, d);
                to(s, timelines(g, u.id));
                break;
            case "clue_menus":
                to(s, menus(g, u));
                break;
            case "enter_clue_menu":
                if (menuId == 0) {
                    p.menu = 0;
                    to(s, room(null));
                } else if (playing && menu != null && num(menu, "visible") == 1 && num(menu, "searchable") == 1
                        && (num(menu, "size") <= 0 || occupants(g, menuId, p) < num(menu, "size"))) {
                    p.menu = menuId;
                    to(s, room(menu));
                } else {
                    to(s, menus(g, u));
                    break;
                }
                each(g, x -> menus(g, x));
                break;
            case "search_clue_tpl":
                JsonObject found = null;
                for (JsonElement c : menu != null ? menu.getAsJsonArray("clue_tpls") : new JsonArray()) {
                    if (found == null && num(c.getAsJsonObject(), "user_id") == 0) found = c.getAsJsonObject();
                }
                if (playing && found != null && p.menu == menuId && p.ap >= num(menu, "point")) {
                    found.addProperty("user_id", u.id);
                    p.ap -= num(menu, "point");
                    each(g, x -> menus(g, x));
                } else {
                    to(s, menus(g, u));
                }
                break;
            case "unlock_clue_tpl":
                if (playing && clue != null && num(clue, "user_id") == u.id && num(clue, "is_locked") == 1
                        && (num(clue, "need_password") == 0 || GameServer.str(clue, "password").equals(GameServer.str(d, "password")))) {
                    clue.addProperty("is_locked", 0);
                    each(g, x -> menus(g, x));
                } else {
                    to(s, menus(g, u));
                }
                break;
            case "public_clue_tpl":
                if (playing && clue != null && num(clue, "user_id") == u.id && num(clue, "is_locked") == 0) {
                    clue.addProperty("is_public", 1);
                    each(g, x -> menus(g, x));
                } else {
                    to(s, menus(g, u));
                }
                break;
            case "polling_done":
                if (!"polling".equals(g.state) || p.done) break;
                p.done = true;
                p.killers = array(d, "actor_ids");
                p.tasks = array(d, "tasks");
                p.bests = array(d, "best_ids");
                boolean all = true;
                for (Player q : g.players) all &= q.done;
                if (all) {
                    g.state = "over";
                    changed(g);
                } else {
                    each(g, x -> players(g));
                }
                break;
        }
    }

    private static void editTimeline(Game g, User u, String action, JsonObject d) {
        JsonObject t = null;
        for (JsonObject x : g.timelines) {
            if (num(x, "id") == num(d, "timeline_id") && num(x, "user_id") == u.id) t = x;
        }
        if (action.equals("create_timeline")) {
            t = new JsonObject();
            t.addProperty("id", ++GameServer.nextTimeline);
            t.addProperty("user_id", u.id);
            g.timelines.add(t);
        }
        if (action.equals("destroy_timeline")) {
            g.timelines.remove(t);
        } else if (t != null) {
            t.addProperty("time", GameServer.str(d, "time"));
            t.addProperty("desc", GameServer.str(d, "desc"));
        }
    }

    private static int occupants(Game g, int menuId, Player except) {
        int n = 0;
        for (Player q : g.players) n += q != except && q.menu == menuId ? 1 : 0;
        return n;
    }

    // ---- messages ----

    private static JsonObject route(String route) {
        JsonObject o = new JsonObject();
        o.addProperty("route", route);
        return o;
    }

    private static JsonObject state(Game g) {
        JsonObject o = route("game_state");
        o.addProperty("state", g.state);
        return o;
    }

    private static JsonObject info(Game g, User u) {
        JsonObject o = route("game_info");
        o.add("game", GameServer.gameJson(g, u));
        return o;
    }

    private static JsonObject players(Game g) {
        JsonObject o = route("game_players");
        o.add("players", GameServer.playersJson(g));
        return o;
    }

    private static JsonObject menus(Game g, User u) {
        JsonObject o = route("clue_menus");
        JsonArray menus = new JsonArray();
        for (JsonElement m : g.menus) menus.add(strip(m.getAsJsonObject()));
        JsonArray records = new JsonArray();
        for (Player q : g.players) {
            if (q.menu == 0) continue;
            JsonObject r = new JsonObject();
            r.addProperty("user_id", q.user.id);
            r.addProperty("clue_menu_id", q.menu);
            records.add(r);
        }
        o.add("clue_menus", menus);
        o.add("clue_records", records);
        o.addProperty("ap", g.player(u).ap);
        return o;
    }

    private static JsonObject room(JsonObject menu) {
        JsonObject o = route("enter_clue_menu");
        o.add("clue_menu", menu != null ? strip(menu) : JsonNull.INSTANCE);
        return o;
    }

    /** A clue room without its passwords. */
    private static JsonObject strip(JsonObject menu) {
        JsonObject m = menu.deepCopy();
        for (JsonElement c : m.getAsJsonArray("clue_tpls")) c.getAsJsonObject().remove("password");
        return m;
    }

    /** One player's introduction and timeline entries, or everyone's entries for user 0; sorted by time. */
    private static JsonObject timelines(Game g, int userId) {
        JsonObject o = route("timelines");
        o.addProperty("user_id", userId);
        String introduction = "";
        JsonArray list = new JsonArray();
        for (Player q : g.players) if (q.user.id == userId) introduction = q.introduction;
        List<JsonObject> sorted = new ArrayList<>(g.timelines);
        sorted.sort(Comparator.comparing(t -> GameServer.str(t, "time")));
        for (JsonObject t : sorted) {
            if (userId != 0 && num(t, "user_id") != userId) continue;
            JsonObject e = t.deepCopy();
            for (Player q : g.players) {
                if (q.user.id == num(t, "user_id")) e.addProperty("actor_name", q.actor != null ? GameServer.str(q.actor, "name") : q.user.name);
            }
            list.add(e);
        }
        o.addProperty("introduction", introduction);
        o.add("timelines", list);
        return o;
    }

    /** Sends each subscribed player of the game its own message (none when the function gives null). */
    private static void each(Game g, Function<User, JsonObject> message) {
        for (Sub s : subs) {
            User u = GameServer.users.get(s.conn.<String>getAttachment());
            if (!s.code.equals(g.code) || g.player(u) == null) continue;
            JsonObject m = message.apply(u);
            if (m != null) to(s, m);
        }
    }

    private static void to(Sub s, JsonObject message) {
        JsonObject o = new JsonObject();
        o.addProperty("identifier", s.identifier);
        o.add("message", message);
        if (s.conn.isOpen()) s.conn.send(o.toString());
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static int num(JsonObject o, String key) {
        try {
            return o.get(key).getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
