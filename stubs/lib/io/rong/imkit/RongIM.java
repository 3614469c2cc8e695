// Stand-in for RongCloud IMKit's RongIM: connects to the chat service over HTTP, polls it for new messages
// (kept in memory per conversation) and serves the chat views their providers, listeners and data.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imkit.widget.provider.RichContentMessageItemProvider;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imkit.widget.provider.VoiceMessageItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RongIM {
    private static final String SERVER = "http://im.playhost.example";
    private static final long POLL_MS = 500;
    private static final RongIM INSTANCE = new RongIM();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static ConversationBehaviorListener behaviorListener;
    private static RongIMClient.ConnectionStatusListener statusListener;

    private final Map<Class<?>, IContainerItemProvider.MessageProvider<?>> providers = new HashMap<>();
    private final Map<String, UserInfo> users = new HashMap<>();
    /**
     * Messages live only in memory and init clears them, whereas IMKit keeps conversation history
     * in a local database across launches.
     */
    private final Map<String, List<Message>> conversations = new HashMap<>();
    private final Set<String> uids = new HashSet<>();
    private final List<MessageObserver> observers = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private volatile String session;
    private String userId;

    public interface ConversationBehaviorListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    /** SDK internal: told on the main thread of each new message of the user (received: sent by someone else). */
    public interface MessageObserver {
        void onMessage(Message message, boolean received);
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    /** Starts the SDK afresh: no session, no messages, the stock providers and extension module, the image loader. */
    public static void init(Context context) {
        RongIM im = INSTANCE;
        im.session = null;
        im.handler = new Handler(Looper.getMainLooper());
        im.users.clear();
        im.conversations.clear();
        im.uids.clear();
        im.observers.clear();
        registerMessageTemplate(new TextMessageItemProvider());
        registerMessageTemplate(new ImageMessageItemProvider());
        registerMessageTemplate(new VoiceMessageItemProvider(context));
        registerMessageTemplate(new RichContentMessageItemProvider());
        RongExtensionManager manager = RongExtensionManager.getInstance();
        for (IExtensionModule module : manager.getExtensionModules()) manager.unregisterExtensionModule(module);
        manager.registerExtensionModule(new DefaultExtensionModule());
        ImageLoader loader = ImageLoader.getInstance();
        if (loader.isInited()) loader.destroy();
        loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
    }

    /** Opens a session with the chat service (ending any other session of that user) and starts polling. */
    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIM im = INSTANCE;
        EXECUTOR.execute(() -> {
            try {
                // IMKit keeps a long-lived connection to RongCloud; this stub makes one HTTP
                // request to connect and then polls every POLL_MS, so new messages are seen only
                // on the next poll.
                JsonObject r = im.http("GET", "/connect?token=" + Uri.encode(token), null, null);
                im.handler.post(() -> im.onConnected(r.get("userId").getAsString(), r.get("session").getAsString(), callback));
            } catch (StatusException e) {
                im.handler.post(() -> {
                    if (e.status == 401) callback.onTokenIncorrect();
                    else callback.onError(RongIMClient.ErrorCode.UNKNOWN);
                });
            } catch (IOException e) {
                im.handler.post(() -> callback.onError(RongIMClient.ErrorCode.RC_NET_UNAVAILABLE));
            }
        });
    }

    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> provider) {
        INSTANCE.providers.put(provider.getClass().getAnnotation(ProviderTag.class).messageContent(), provider);
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        behaviorListener = listener;
    }

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        users.put(userInfo.getUserId(), userInfo);
    }

    /** Opens rong://<package>/conversation/<type>?targetId=&title= (ACTION_VIEW, this app only). */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Uri.Builder uri = Uri.parse("rong://" + context.getPackageName()).buildUpon().appendPath("conversation")
                .appendPath(type.name().toLowerCase(Locale.US)).appendQueryParameter("targetId", targetId);
        if (title != null) uri.appendQueryParameter("title", title);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage(context.getPackageName());
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Sends the message as the connected user; on success it joins its conversation's messages. */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        // pushContent and pushData are ignored here, whereas IMKit uses them for the push
        // notification that an offline recipient sees.
        message.setSenderUserId(userId);
        if (callback != null) callback.onAttached(message);
        JsonObject body = new JsonObject();
        body.addProperty("type", message.getConversationType().name().toLowerCase(Locale.US));
        body.addProperty("targetId", message.getTargetId());
        body.addProperty("objectName", message.getContent().getObjectName());
        body.add("content", message.getContent().encode());
        call("POST", "/messages", body, new RongIMClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                message.setUId(result.get("uid").getAsString());
                add(message, false);
                if (callback != null) callback.onSuccess(message);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // A failed message never joins the conversation's list, unlike IMKit, which keeps
                // it and shows it as failed.
                if (callback != null) callback.onError(message, errorCode);
            }
        });
    }

    // SDK internals used by the io.rong views.

    public static ConversationBehaviorListener getConversationBehaviorListener() {
        return behaviorListener;
    }

    public UserInfo getUserInfo(String userId) {
        return users.get(userId);
    }

    public IContainerItemProvider.MessageProvider<?> getMessageProvider(Class<?> contentClass) {
        return providers.get(contentClass);
    }

    /** The live list of a conversation's messages known since init. */
    public List<Message> getMessages(Conversation.ConversationType type, String targetId) {
        return conversations.computeIfAbsent(type + ":" + targetId, k -> new ArrayList<>());
    }

    public void addObserver(MessageObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(MessageObserver observer) {
        observers.remove(observer);
    }

    /** A chat service call of this session, off the main thread; the callback (may be null) runs on it. */
    public void call(String method, String path, JsonObject body, RongIMClient.ResultCallback<JsonObject> callback) {
        String s = session;
        EXECUTOR.execute(() -> {
            try {
                JsonObject result = http(method, path, body, s);
                if (callback != null) handler.post(() -> callback.onSuccess(result));
            } catch (IOException e) {
                RongIMClient.ErrorCode code = e instanceof StatusException ? RongIMClient.ErrorCode.UNKNOWN : RongIMClient.ErrorCode.RC_NET_UNAVAILABLE;
                if (callback != null) handler.post(() -> callback.onError(code));
            }
        });
    }

    /** A message as the chat service sends it; its content is null for an unknown object name. */
    public Message decode(JsonObject json) {
        Message message = Message.obtain(json.get("targetId").getAsString(),
                Conversation.ConversationType.valueOf(json.get("type").getAsString().toUpperCase(Locale.US)),
                MessageContent.decode(json.get("objectName").getAsString(), json.getAsJsonObject("content")));
        message.setSenderUserId(json.get("senderUserId").getAsString());
        message.setUId(json.get("uid").getAsString());
        return message;
    }

    private void onConnected(String id, String newSession, RongIMClient.ConnectCallback callback) {
        userId = id;
        session = newSession;
        EXECUTOR.execute(() -> poll(newSession));
        // The status listener only ever hears CONNECTED here and, from kicked,
        // KICKED_OFFLINE_BY_OTHER_CLIENT; IMKit also reports other states such as connecting and
        // network loss.
        if (statusListener != null) statusListener.onChanged(RongIMClient.ConnectionStatus.CONNECTED);
        callback.onSuccess(id);
    }

    private void poll(String s) {
        long since = 0;
        while (s.equals(session)) {
            try {
                List<Message> batch = new ArrayList<>();
                for (JsonElement e : http("GET", "/messages?since=" + since, null, s).getAsJsonArray("messages")) {
                    since = Math.max(since, e.getAsJsonObject().get("seq").getAsLong());
                    Message message = decode(e.getAsJsonObject());
                    if (message.getContent() != null) batch.add(message);
                }
                if (!batch.isEmpty()) handler.post(() -> {
                    if (!s.equals(session)) return;
                    for (Message message : batch) add(message, !userId.equals(message.getSenderUserId()));
                });
            } catch (IOException ignored) {
                // tried again next round; a taken session (409) has ended the loop
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void add(Message message, boolean received) {
        if (!uids.add(message.getUId())) return;
        getMessages(message.getConversationType(), message.getTargetId()).add(message);
        for (MessageObserver observer : new ArrayList<>(observers)) observer.onMessage(message, received);
    }

    private JsonObject http(String method, String path, JsonObject body, String s) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        if (s != null) c.setRequestProperty("Authorization", "Bearer " + s);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        if (status == 409 && s != null) kicked(s);
        if (status != 200) throw new StatusException(status);
        try (Reader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** Another connect of this user took the session: stop and tell the status listener. */
    private synchronized void kicked(String s) {
        if (!s.equals(session)) return;
        session = null;
        handler.post(() -> {
            if (statusListener != null) statusListener.onChanged(RongIMClient.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
        });
    }

    private static class StatusException extends IOException {
        final int status;

        StatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }
}
