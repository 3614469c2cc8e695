// Stand-in for the Action Cable client's (com.hosopy:actioncable-client-java) Channel: a channel name plus params.
package com.hosopy.actioncable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class Channel {
    private final JsonObject params = new JsonObject();

    public Channel(String channel) {
        params.addProperty("channel", channel);
    }

    public void addParam(String key, Object value) {
        params.add(key, new Gson().toJsonTree(value));
    }

    /** The subscription identifier: the params as a JSON string. */
    String toIdentifier() {
        return params.toString();
    }
}
