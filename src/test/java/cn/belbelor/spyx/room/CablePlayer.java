/*
 * Acts as a second participant over the game server's Action Cable socket, so room tests can play
 * against the app under test. A player comes from a seed jwt or from a user created through the
 * login endpoint, and the constructor connects. subscribe must be called before perform, since
 * both send with the identifier that subscribe sets. Incoming channel messages are queued in one
 * list that is also the lock and wait point: the socket thread appends and notifies, and await
 * removes matching messages in arrival order.
 */
package cn.belbelor.spyx.room;

import cn.belbelor.spyx.AppTestCase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Another player of a game, driven by the test: an Action Cable client of GameChannel with a user's jwt. */
public class CablePlayer implements AutoCloseable {
    public final String jwt;
    public final int userId;
    /**
     * Guarded by its own monitor, which is also the object that every wait blocks on.
     */
    private final List<JsonObject> messages = new ArrayList<>();
    /**
     * The JSON of the last subscription, sent with every command; null before subscribe.
     */
    private String identifier;
    private String subscribed; // "confirm_subscription" or "reject_subscription" once answered
    private final WebSocketClient socket;

    /** Seed user n (1..6): jwt seed-n, id n. */
    public static CablePlayer seed(int n) throws Exception {
        // Relies on seed users whose jwt and id follow this pattern.
        return new CablePlayer("seed-" + n, n);
    }

    /** A game-server user with this openid (made on first use), connected. */
    public static CablePlayer user(String openid, String name) throws Exception {
        // Form keys are bracket-encoded (%5B, %5D) as nested params, and the openid doubles as the
        // rongid.
        String form = "wechat%5Bopenid%5D=" + openid + "&wechat%5Bname%5D=" + URLEncoder.encode(name, "UTF-8")
                + "&wechat%5Brongid%5D=" + openid;
        JsonObject answer = JsonParser.parseString(AppTestCase.http("POST", "http://api.playhost.example/api/users/wechat", form, null)).getAsJsonObject();
        return new CablePlayer(answer.get("jwt").getAsString(), answer.getAsJsonObject("user").get("id").getAsInt());
    }

    private CablePlayer(String jwt, int userId) throws Exception {
        this.jwt = jwt;
        this.userId = userId;
        // The jwt goes in the query string of the cable URL to authenticate the socket.
        socket = new WebSocketClient(new URI("ws://game-server.example:28080/cable?token=" + jwt)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String text) {
                JsonObject msg = JsonParser.parseString(text).getAsJsonObject();
                synchronized (messages) {
                    // Control frames such as welcome or ping carry a type; channel broadcasts have
                    // none and come with a message object.
                    String type = msg.has("type") ? msg.get("type").getAsString() : "";
                    // Records the server's answer to the subscribe command.
                    if (type.endsWith("_subscription")) subscribed = type;
                    // Only object payloads are queued; await filters them on their route field.
                    if (msg.has("message") && msg.get("message").isJsonObject()) messages.add(msg.getAsJsonObject("message"));
                    // Wakes waitFor, which holds the same monitor.
                    messages.notifyAll();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // Blocks until the handshake ends; a failed connection fails the test here.
        if (!socket.connectBlocking()) throw new AssertionError("cable not reachable");
    }

    /** Joins (or rejoins) the game with this code; fails when the server rejects it. */
    public CablePlayer subscribe(String code) throws Exception {
        JsonObject id = new JsonObject();
        id.addProperty("channel", "GameChannel");
        id.addProperty("code", code);
        // Action Cable expects the identifier as a JSON string; it is kept to address later
        // commands.
        identifier = id.toString();
        synchronized (messages) {
            // Cleared under the lock so that an answer to an earlier subscription is not taken for
            // this one.
            subscribed = null;
        }
        send("subscribe", null);
        waitFor(() -> subscribed != null);
        if (!"confirm_subscription".equals(subscribed)) throw new AssertionError("subscription to " + code + " rejected");
        return this;
    }

    /** Performs a channel action; params are key, value pairs (numbers stay numbers). */
    public void perform(String action, Object... params) {
        JsonObject data = new JsonObject();
        for (int i = 0; i + 1 < params.length; i += 2) {
            // Gson keeps numbers as JSON numbers instead of strings; a trailing unpaired param is
            // skipped by the loop bound.
            data.add((String) params[i], new Gson().toJsonTree(params[i + 1]));
        }
        // The channel calls the method named by action with this data.
        data.addProperty("action", action);
        // The data goes as a JSON string inside the outer frame, as the protocol expects.
        send("message", data.toString());
    }

    /** The next message of this route not yet taken; waits up to 10 s. */
    public JsonObject await(String route) {
        return await(route, m -> true);
    }

    /** Takes messages of this route in order until one passes the test, and returns it; waits up to 10 s. */
    public JsonObject await(String route, Predicate<JsonObject> test) {
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            while (found[0] == null) {
                // Each pass takes the earliest message of this route; messages that fail the test
                // are removed too, so later awaits never see them.
                JsonObject m = messages.stream().filter(x -> route.equals(x.get("route").getAsString())).findFirst().orElse(null);
                // No message of this route yet: waitFor sleeps until the socket thread notifies.
                if (m == null) return false;
                messages.remove(m);
                if (test.test(m)) found[0] = m;
            }
            return true;
        });
        // found is an array so the lambda can set it.
        return found[0];
    }

    @Override
    public void close() {
        socket.close();
    }

    private void send(String command, String data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("command", command);
        msg.addProperty("identifier", identifier);
        if (data != null) msg.addProperty("data", data);
        socket.send(msg.toString());
    }

    private void waitFor(BooleanSupplier condition) {
        // A single 10 s deadline covers all wakeups, not each wait separately.
        long end = System.currentTimeMillis() + 10000;
        synchronized (messages) {
            while (!condition.getAsBoolean()) {
                long left = end - System.currentTimeMillis();
                // left <= 0 also keeps wait from being called with 0, which would wait without
                // limit.
                if (left <= 0) throw new AssertionError("no answer from the cable in time");
                try {
                    messages.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }
}
