// Stand-in for the Action Cable client's (com.hosopy:actioncable-client-java) Consumer: one WebSocket speaking the Action Cable protocol.
package com.hosopy.actioncable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

public class Consumer {
    public static class Options {
    }

    private final URI uri;
    private final Subscriptions subscriptions = new Subscriptions(this);
    private volatile WebSocketClient socket;
    private volatile boolean welcomed;

    /**
     * The options are ignored in this stub, unlike the library's Consumer, whose options carry
     * connection settings such as reconnection.
     */
    Consumer(URI uri, Options options) {
        this.uri = uri;
    }

    public Subscriptions getSubscriptions() {
        return subscriptions;
    }

    /** Opens the socket; on the server's welcome every subscription created so far is subscribed. */
    public synchronized void connect() {
        if (socket != null) {
            return;
        }
        socket = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String text) {
                handle(JsonParser.parseString(text).getAsJsonObject());
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                welcomed = false;
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        socket.connect();
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void handle(JsonObject msg) {
        String type = msg.has("type") ? msg.get("type").getAsString() : null;
        if ("welcome".equals(type)) {
            welcomed = true;
            for (Subscription s : subscriptions.all()) {
                subscribe(s);
            }
            return;
        }
        if (!msg.has("identifier")) {
            return; // ping, disconnect
        }
        JsonElement id = JsonParser.parseString(msg.get("identifier").getAsString());
        for (Subscription s : subscriptions.all()) {
            if (!s.identifierJson().equals(id)) {
                continue;
            }
            // Identified messages without a message body, such as a subscription confirmation, are
            // dropped here, whereas the library reports them to the subscription.
            if (msg.has("message")) {
                s.received(msg.get("message"));
            }
        }
    }

    void subscribe(Subscription subscription) {
        if (welcomed) {
            send("subscribe", subscription.getIdentifier(), null);
        }
    }

    void send(String command, String identifier, String data) {
        WebSocketClient s = socket;
        if (s == null || !s.isOpen()) {
            return;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("command", command);
        msg.addProperty("identifier", identifier);
        if (data != null) {
            msg.addProperty("data", data);
        }
        s.send(msg.toString());
    }
}
