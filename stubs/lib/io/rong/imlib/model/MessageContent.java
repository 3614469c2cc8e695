// Stand-in for RongCloud IMLib's MessageContent: a message body, sent as the JSON of its fields under its object name.
package io.rong.imlib.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MessageContent {
    private static final Gson GSON = new Gson();
    private static final Map<String, Class<? extends MessageContent>> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("RC:TxtMsg", TextMessage.class);
        TYPES.put("RC:ImgMsg", ImageMessage.class);
        TYPES.put("RC:VcMsg", VoiceMessage.class);
        TYPES.put("RC:ImgTextMsg", RichContentMessage.class);
    }

    /**
     * IMLib takes object names from each class's MessageTag annotation, not a fixed map.
     */
    public String getObjectName() {
        for (Map.Entry<String, Class<? extends MessageContent>> e : TYPES.entrySet()) {
            if (e.getValue() == getClass()) return e.getKey();
        }
        throw new IllegalStateException("no object name for " + getClass());
    }

    public JsonObject encode() {
        return GSON.toJsonTree(this).getAsJsonObject();
    }

    /** The content of that object name, or null for an unknown one. */
    public static MessageContent decode(String objectName, JsonObject json) {
        Class<? extends MessageContent> type = TYPES.get(objectName);
        return type == null ? null : GSON.fromJson(json, type);
    }
}
