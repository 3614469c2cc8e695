// Stand-in for the game server's REST API (/api, on the HTTP and HTTPS ports) and its state: users, plays, games.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    static final Object LOCK = new Object();
    static final int PAGE_SIZE = 10;
    static final int START_AP = 10;
    private static final String FILES = "http://files.playhost.example/";
    private static final String[] SEED_NAMES = {"福尔摩猫", "柯南君", "白小探", "夏洛克", "波洛", "金田一"};
    private static final String[] ACTOR_NAMES = {"沈墨", "顾清", "陆远", "秦月", "苏瑾", "林枫", "白露", "叶舟"};
    private static final Pattern PLAY_INFO = Pattern.compile("/api/plays/(\\d+)/info");

    static JsonObject setting;
    static final Map<Integer, JsonObject> plays = new LinkedHashMap<>();
    static final Map<String, User> users = new HashMap<>();
    static final Map<String, Game> games = new LinkedHashMap<>();
    private static int nextUser, nextGame, nextCode;
    static int nextTimeline;

    static class User {
        int id;
        int level = 1;
        String jwt, openid, name, headimgurl = "", rongid = "";
    }

    static class Player {
        final User user;
        JsonObject actor;
        int ap = START_AP;
        int menu;
        String introduction = "";
        boolean done;
        JsonArray killers = new JsonArray(), tasks = new JsonArray(), bests = new JsonArray();

        Player(User user) {
            this.user = user;
        }
    }

    static class Game {
        int id, type, isPublic, rank = 1, stage = -1;
        String code, state = "waiting";
        User owner;
        JsonObject play;
        JsonArray menus;
        final List<Player> players = new ArrayList<>();
        final List<JsonObject> timelines = new ArrayList<>();

        Player player(User u) {
            for (Player p : players) if (u != null && p.user.id == u.id) return p;
            return null;
        }

        int size() {
            return play.get("size").getAsInt();
        }
    }

    public static void install(HttpServer server) {
        server.createContext("/api", GameServer::api);
        server.createContext("/stub/games", GameServer::stub);
    }

    public static void reset() {
        synchronized (LOCK) {
            users.clear();
            games.clear();
            plays.clear();
            nextUser = nextGame = nextTimeline = 0;
            nextCode = 200000;
            setting = StubServer.readData("setting.json").getAsJsonObject();
            for (JsonElement e : StubServer.readData("plays.json").getAsJsonObject().getAsJsonArray("plays")) {
                JsonObject play = e.getAsJsonObject();
                completePlay(play);
                plays.put(play.get("id").getAsInt(), play);
            }
            List<JsonObject> published = plays(p -> "published".equals(str(p, "state")));
            for (int i = 0; i < SEED_NAMES.length; i++) {
                User u = user("seed-openid-" + (i + 1), SEED_NAMES[i], FILES + "users/seed" + (i + 1) + ".jpg", "seed" + (i + 1));
                users.remove(u.jwt);
                u.jwt = "seed-" + u.id;
                u.level = 5;
                users.put(u.jwt, u);
            }
            // 24 seed rooms, one seed player each: every third is rank 2, every sixth private.
            for (int i = 0; i < 24; i++) {
                Game g = newGame(published.get(i % published.size()), users.get("seed-" + (i % SEED_NAMES.length + 1)),
                        i % 2 + 1, i % 6 == 5 ? 0 : 1, String.valueOf(100001 + i));
                g.rank = i % 3 == 2 ? 2 : 1;
            }
            GameCable.clear();
        }
    }

    private static void completePlay(JsonObject p) {
        int id = p.get("id").getAsInt();
        int size = p.get("size").getAsInt();
        String title = str(p, "title");
        p.addProperty("type_text", name("play_type", p.get("type").getAsInt()));
        p.addProperty("level_text", name("play_level", p.get("level").getAsInt()));
        p.addProperty("size_text", size + "人");
        p.addProperty("cover_url", FILES + "plays/" + id + "/cover.jpg");
        p.addProperty("big_cover_url", FILES + "plays/" + id + "/big_cover.jpg");
        if (!p.has("short_desc")) p.addProperty("short_desc", title + "：一桩等待揭开的谜案，" + size + "位玩家各怀秘密。");
        if (!p.has("conclusion")) p.addProperty("conclusion", "《" + title + "》的真相：凶手就在你们之中。");
        p.addProperty("players_count", id * 37 % 300);
        p.addProperty("reserves_count", id * 13 % 100);
        if (!p.has("stages")) p.add("stages", StubServer.GSON.toJsonTree(new String[]{"自我介绍", "搜证", "讨论", "投票"}));
        if (!p.has("clue_menus")) p.add("clue_menus", new JsonArray());
        if (!p.has("actors")) {
            JsonArray actors = new JsonArray();
            for (int k = 0; k < size; k++) {
                JsonObject a = new JsonObject();
                String name = ACTOR_NAMES[k % ACTOR_NAMES.length];
                a.addProperty("id", id * 100 + k + 1);
                a.addProperty("name", name);
                a.addProperty("sex_text", k % 2 == 0 ? "男" : "女");
                a.addProperty("age", 20 + 3 * k);
                a.addProperty("short_desc", name + "，案发当晚就在现场。");
                a.addProperty("desc", "你是" + name + "。案发当晚你一直在现场，却不愿说出看到了什么。");
                a.addProperty("main_task", "找出真凶，同时守住你的秘密。");
                a.add("task_tpls", new JsonArray());
                actors.add(a);
            }
            p.add("actors", actors);
        }
        for (JsonElement a : p.getAsJsonArray("actors")) {
            a.getAsJsonObject().addProperty("cover_url_thumb", FILES + "actors/" + a.getAsJsonObject().get("id").getAsInt() + ".jpg");
        }
    }

    /** The setting's name of a level or type value. */
    private static String name(String table, int value) {
        for (Map.Entry<String, JsonElement> e : setting.getAsJsonObject(table).entrySet()) {
            if (e.getValue().getAsInt() == value) return e.getKey();
        }
        return "";
    }

    private static User user(String openid, String name, String headimgurl, String rongid) {
        for (User u : users.values()) {
            if (u.openid.equals(openid)) {
                u.name = name;
                u.headimgurl = headimgurl;
                u.rongid = rongid;
                return u;
            }
        }
        User u = new User();
        u.id = ++nextUser;
        u.jwt = UUID.randomUUID().toString();
        u.openid = openid;
        u.name = name;
        u.headimgurl = headimgurl;
        u.rongid = rongid;
        users.put(u.jwt, u);
        return u;
    }

    private static Game newGame(JsonObject play, User owner, int type, int isPublic, String code) {
        Game g = new Game();
        g.id = ++nextGame;
        g.code = code;
        g.play = play;
        g.owner = owner;
        g.type = type;
        g.isPublic = isPublic;
        g.menus = play.getAsJsonArray("clue_menus").deepCopy();
        for (JsonElement m : g.menus) {
            JsonObject menu = m.getAsJsonObject();
            menu.addProperty("cover_url", FILES + "rooms/" + menu.get("id").getAsInt() + ".jpg");
            for (JsonElement c : menu.getAsJsonArray("clue_tpls")) {
                JsonObject clue = c.getAsJsonObject();
                boolean password = clue.has("password");
                clue.addProperty("thumb", FILES + "clues/" + clue.get("id").getAsInt() + ".jpg");
                clue.addProperty("searchable", 1);
                clue.addProperty("user_id", 0);
                clue.addProperty("is_public", 0);
                clue.addProperty("need_password", password ? 1 : 0);
                clue.addProperty("is_locked", password || clue.has("locked") ? 1 : 0);
                clue.remove("locked");
            }
        }
        g.players.add(new Player(owner));
        games.put(code, g);
        return g;
    }

    /** Adds the user to a waiting room with space; a full room deals the actors and starts. */
    static boolean join(Game g, User u) {
        if (!"waiting".equals(g.state) || g.players.size() >= g.size()) return false;
        g.players.add(new Player(u));
        if (g.players.size() == g.size()) start(g);
        return true;
    }

    private static void start(Game g) {
        JsonArray actors = g.play.getAsJsonArray("actors");
        for (int i = 0; i < g.players.size() && i < actors.size(); i++) {
            g.players.get(i).actor = actors.get(i).getAsJsonObject();
        }
        g.state = "playing";
        g.stage = Math.max(g.stage, 0);
    }

    /** Every player votes over the cable in polling; the last vote ends the game (GameCable). */
    static void setState(Game g, String state) {
        if ("playing".equals(state) && "waiting".equals(g.state)) start(g);
        g.state = state;
    }

    // ---- JSON views ----

    static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("headimgurl", u.headimgurl);
        o.addProperty("level", u.level);
        return o;
    }

    /** A play as the screens see it: no clue rooms; the viewer's own actor (in a game) with its script and tasks. */
    static JsonObject playJson(JsonObject play, Game g, User viewer) {
        JsonObject p = play.deepCopy();
        p.remove("clue_menus");
        if (g == null || !"over".equals(g.state)) p.remove("conclusion");
        Player me = g != null ? g.player(viewer) : null;
        for (JsonElement e : p.getAsJsonArray("actors")) {
            JsonObject a = e.getAsJsonObject();
            boolean self = me != null && me.actor != null && me.actor.get("id").equals(a.get("id"));
            if (g != null) a.addProperty("is_self", self);
            if (!self) {
                a.remove("desc");
                a.remove("main_task");
                a.remove("task_tpls");
            }
        }
        boolean played = false;
        for (Game o : games.values()) {
            played |= "over".equals(o.state) && o.play == play && o.player(viewer) != null;
        }
        p.addProperty("current_user_played", played ? 1 : 0);
        return p;
    }

    static JsonObject playerJson(Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", p.user.id);
        o.addProperty("user_name", p.user.name);
        o.addProperty("user_headimgurl", p.user.headimgurl);
        o.addProperty("rong_id", p.user.rongid);
        if (p.actor != null) {
            o.add("actor_id", p.actor.get("id"));
            o.add("actor_name", p.actor.get("name"));
        }
        o.addProperty("polling_done", p.done ? 1 : 0);
        o.add("killer_actor_ids", p.killers);
        o.add("tasks", p.tasks);
        o.add("best_ids", p.bests);
        return o;
    }

    static JsonArray playersJson(Game g) {
        JsonArray a = new JsonArray();
        for (Player p : g.players) a.add(playerJson(p));
        return a;
    }

    static JsonObject gameJson(Game g, User viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", g.id);
        o.addProperty("code", g.code);
        o.addProperty("state", g.state);
        o.addProperty("type", g.type);
        o.addProperty("is_public", g.isPublic);
        o.addProperty("rank", g.rank);
        o.addProperty("stage", g.stage);
        o.add("user", userJson(g.owner));
        o.add("players", playersJson(g));
        o.addProperty("players_count", g.players.size());
        o.add("play", playJson(g.play, g, viewer));
        JsonArray stages = g.play.getAsJsonArray("stages");
        JsonArray lines = new JsonArray();
        for (JsonElement title : stages) {
            JsonObject line = new JsonObject();
            line.add("title", title);
            line.addProperty("current_index", "over".equals(g.state) ? stages.size() : g.stage);
            lines.add(line);
        }
        o.add("stage_lines", lines);
        return o;
    }

    // ---- HTTP ----

    private static void api(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.params(ex);
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JsonObject out = new JsonObject();
        synchronized (LOCK) {
            User me = users.get(StubServer.bearer(ex));
            Matcher info = PLAY_INFO.matcher(path);
            if (path.equals("/api/users/wechat")) {
                User u = user(q.getOrDefault("wechat[openid]", ""), q.getOrDefault("wechat[name]", ""),
                        q.getOrDefault("wechat[headimgurl]", ""), q.getOrDefault("wechat[rongid]", ""));
                out.addProperty("jwt", u.jwt);
                out.add("user", userJson(u));
            } else if (path.equals("/api/setting")) {
                out.add("setting", setting);
            } else if (path.equals("/api/plays/published") || path.equals("/api/plays/noticed")) {
                String state = path.substring("/api/plays/".length());
                JsonArray list = new JsonArray();
                for (JsonObject p : page(plays(p -> state.equals(str(p, "state")) && filter(p, q)), q)) {
                    list.add(playJson(p, null, me));
                }
                out.add("plays", list);
            } else if (info.matches()) {
                JsonObject play = plays.get(Integer.parseInt(info.group(1)));
                if (play == null) status = 404;
                else out.add("play", playJson(play, null, me));
            } else if (path.equals("/api/games/waiting")) {
                int rank = num(q, "rank", 0);
                JsonArray list = new JsonArray();
                for (Game g : page(games(g -> "waiting".equals(g.state) && g.isPublic == 1
                        && (rank <= 0 || g.rank == rank) && filter(g.play, q)), q)) {
                    list.add(gameJson(g, me));
                }
                out.add("games", list);
            } else if (path.equals("/api/games/info_by_code")) {
                Game g = games.get(q.getOrDefault("code", ""));
                if (g == null) status = 404;
                else out.add("game", gameJson(g, me));
            } else if (me == null) {
                status = 401;
            } else if (path.equals("/api/games/create")) {
                JsonObject play = plays.get(num(q, "play_id", 0));
                if (play == null || !"published".equals(str(play, "state"))) {
                    status = 422;
                } else {
                    Game g = newGame(play, me, num(q, "type", 1), num(q, "is_public", 1), String.valueOf(++nextCode));
                    out.add("game", gameJson(g, me));
                }
            } else if (path.equals("/api/games/quick")) {
                List<Game> open = games(g -> "waiting".equals(g.state) && g.isPublic == 1
                        && g.players.size() < g.size() && g.player(me) == null);
                if (!open.isEmpty()) out.add("game", gameJson(open.get(0), me));
            } else if (path.equals("/api/users/current_game")) {
                List<Game> mine = games(g -> !"over".equals(g.state) && g.player(me) != null);
                if (!mine.isEmpty()) out.add("game", gameJson(mine.get(0), me));
            } else {
                status = 404;
            }
        }
        if (status != 200) out.addProperty("error", "status " + status);
        StubServer.send(ex, status, out);
    }

    /** POST /stub/games/{code} with join (a user's jwt), state and/or stage: moves a game for tests and tells its subscribers. */
    private static void stub(HttpExchange ex) throws IOException {
        Map<String, String> q = StubServer.params(ex);
        String code = ex.getRequestURI().getPath().substring("/stub/games/".length());
        JsonObject out = new JsonObject();
        synchronized (LOCK) {
            Game g = games.get(code);
            if (g == null) {
                StubServer.send(ex, 404, out);
                return;
            }
            if (q.containsKey("join")) join(g, users.get(q.get("join")));
            if (q.containsKey("stage")) g.stage = Integer.parseInt(q.get("stage"));
            if (q.containsKey("state")) setState(g, q.get("state"));
            GameCable.changed(g);
            out.add("game", gameJson(g, null));
        }
        StubServer.send(ex, 200, out);
    }

    private static boolean filter(JsonObject play, Map<String, String> q) {
        int size = play.get("size").getAsInt();
        return (num(q, "level", 0) <= 0 || play.get("level").getAsInt() == num(q, "level", 0))
                && (num(q, "type", 0) <= 0 || play.get("type").getAsInt() == num(q, "type", 0))
                && size >= num(q, "min_size", 0) && (num(q, "max_size", 0) <= 0 || size <= num(q, "max_size", 0));
    }

    private static List<JsonObject> plays(Predicate<JsonObject> test) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : plays.values()) if (test.test(p)) list.add(p);
        return list;
    }

    /** Matching games, newest first. */
    private static List<Game> games(Predicate<Game> test) {
        List<Game> list = new ArrayList<>();
        for (Game g : games.values()) if (test.test(g)) list.add(0, g);
        return list;
    }

    private static <T> List<T> page(List<T> list, Map<String, String> q) {
        int from = Math.max(num(q, "page", 1) - 1, 0) * PAGE_SIZE;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(from + PAGE_SIZE, list.size()));
    }

    static int num(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
