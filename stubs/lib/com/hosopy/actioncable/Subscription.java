// Stand-in for the Action Cable client's (com.hosopy:actioncable-client-java) Subscription: performs actions, reports channel events.
package com.hosopy.actioncable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Callbacks run on the WebSocket thread. */
public class Subscription {
    public interface ReceivedCallback {
        void call(JsonElement data);
    }

    private final Consumer consumer;
    private final String identifier;
    private final JsonElement identifierJson;
    private volatile ReceivedCallback onReceived;

    Subscription(Consumer consumer, Channel channel) {
        this.consumer = consumer;
        this.identifier = channel.toIdentifier();
        this.identifierJson = JsonParser.parseString(identifier);
    }

    String getIdentifier() {
        return identifier;
    }

    /**
     * Only received messages reach a callback here. The library also has connected, rejected,
     * disconnected and failed ones.
     */
    public Subscription onReceived(ReceivedCallback callback) {
        onReceived = callback;
        return this;
    }

    public void perform(String action) {
        perform(action, new JsonObject());
    }

    /** Sends the params plus "action" to the channel; dropped while the socket is not open. */
    public void perform(String action, JsonObject params) {
        JsonObject data = params.deepCopy();
        data.addProperty("action", action);
        consumer.send("message", identifier, data.toString());
    }

    JsonElement identifierJson() {
        return identifierJson;
    }

    void received(JsonElement data) {
        if (onReceived != null) {
            onReceived.call(data);
        }
    }
}
