package cn.belbelor.spyx.chat;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.belbelor.spyx.AppTestCase;
import cn.belbelor.spyx.server.SealAction;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.function.Function;

/** Tests with the app's user signed in to the app server and the chat service, and other users acting over HTTP. */
public abstract class ChatTestCase extends AppTestCase {

    /** Signs the app's user in as the login does (app server, token, chat connect) and stores the prefs; its id. */
    public static String loginAppUser(String openid, String nickname) throws Exception {
        // The holder is an array because the anonymous callback can only write to a final
        // variable; it stays null until onSuccess runs.
        SealAction action = new SealAction(RuntimeEnvironment.getApplication());
        action.gameLogin(openid, nickname, "http://files.playhost.example/image/" + openid + ".png");
        String token = action.getToken().getResult().getToken();
        String[] id = new String[1];
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
            }

            @Override
            public void onSuccess(String userId) {
                id[0] = userId;
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
        // The bad-token and error callbacks leave the id null, so only a successful connect ends
        // this wait.
        waitUntil(() -> id[0] != null);
        // commit() writes synchronously, so the prefs are on disk before the id is returned and
        // anything reading them runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("loginid", id[0]).putString("loginnickname", nickname)
                .putString("loginPortrait", "http://files.playhost.example/image/" + openid + ".png")
                .putString("loginToken", token).commit();
        return id[0];
    }

    /** Taps the shown row whose text view (picked from the row by field) shows text. */
    public static void tapRow(ListView list, Function<View, View> field, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) field.apply(row)).getText().toString().equals(text)) {
                // The child index is passed as the adapter position, which holds only while the
                // list is not scrolled (first visible position 0).
                list.performItemClick(row, i, i);
                return;
            }
        }
        // Only rows currently laid out are searched.
        throw new AssertionError(text + " not shown");
    }

    /** Another user, signed in to the app server (cookie) and connected to the chat service (session). */
    public static class User {
        public final String id;
        public final String token;
        private final String cookie;
        private String session;

        public User(String openid, String nickname) throws Exception {
            HttpURLConnection c = request("POST", "http://app.playhost.example/user/game_login", "openid=" + openid
                    + "&nickname=" + URLEncoder.encode(nickname, "UTF-8")
                    + "&portrait=http%3A%2F%2Ffiles.playhost.example%2Fimage%2F" + openid + ".png", "Cookie", null);
            id = new JSONObject(read(c)).getJSONObject("result").getString("id");
            // Keeps only the leading name=value pair, dropping attributes such as Path after the
            // first ';'.
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            token = new JSONObject(read(request("GET", "http://app.playhost.example/user/get_token", null, "Cookie", cookie)))
                    .getJSONObject("result").getString("token");
        }

        /** Invites the user (and so befriends them at once); the answer's body. */
        public String invite(String friendId, String message) throws Exception {
            return read(request("POST", "http://app.playhost.example/friendship/invite",
                    "friendId=" + friendId + "&message=" + URLEncoder.encode(message, "UTF-8"), "Cookie", cookie));
        }

        public JSONObject friends() throws Exception {
            return new JSONObject(read(request("GET", "http://app.playhost.example/friendship/all", null, "Cookie", cookie)));
        }

        /** Sends a message through the chat service (connecting first). */
        public void send(String type, String targetId, String objectName, JSONObject content) throws Exception {
            // One session per user, opened on the first send and reused afterwards.
            if (session == null) session = connect(token);
            http("POST", "http://im.playhost.example/messages", "type=" + type + "&targetId=" + targetId
                    + "&objectName=" + objectName + "&content=" + URLEncoder.encode(content.toString(), "UTF-8"), session);
        }
    }

    /** Connects to the chat service with a token; the new session. */
    public static String connect(String token) throws Exception {
        // The token goes into the query unencoded.
        return new JSONObject(http("GET", "http://im.playhost.example/connect?token=" + token, null, null)).getString("session");
    }
}
