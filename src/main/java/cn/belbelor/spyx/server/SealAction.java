/*
 * Sends JSON requests to the app server and maps the JSON answers onto response classes. Each
 * public method picks a method and path, and for POSTs builds a JSON body, then hands them to
 * call, which does the blocking exchange. A session cookie shared by all instances is attached to
 * each request and replaced whenever a response sets one, so the login's cookie identifies later
 * calls.
 */
package cn.belbelor.spyx.server;

import android.content.Context;

import cn.belbelor.spyx.server.network.http.AsyncHttpClient;
import cn.belbelor.spyx.server.network.http.HttpException;
import cn.belbelor.spyx.server.response.FriendInvitationResponse;
import cn.belbelor.spyx.server.response.GetTokenResponse;
import cn.belbelor.spyx.server.response.GetUserInfoByIdResponse;
import cn.belbelor.spyx.server.response.GetUserInfosResponse;
import cn.belbelor.spyx.server.response.LoginResponse;
import cn.belbelor.spyx.server.response.UserRelationshipResponse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Blocking calls to the app server; run them off the main thread. The session cookie set by the
 * login is kept for the whole process and sent with every later call.
 */
public class SealAction {

    private static final String BASE_URL = "http://app.playhost.example";
    private static final Gson GSON = new Gson();
    /**
     * Only the name=value part of the most recent Set-Cookie seen; null until a response sets one.
     */
    private static volatile String sessionCookie;

    public SealAction(Context context) {
    }

    public LoginResponse gameLogin(String openid, String nickname, String portrait) throws HttpException {
        JsonObject body = new JsonObject();
        body.addProperty("openid", openid);
        body.addProperty("nickname", nickname);
        body.addProperty("portrait", portrait);
        return call("POST", "/user/game_login", body, LoginResponse.class);
    }

    public GetTokenResponse getToken() throws HttpException {
        return call("GET", "/user/get_token", null, GetTokenResponse.class);
    }

    public GetUserInfoByIdResponse getUserInfoById(String id) throws HttpException {
        return call("GET", "/user/" + encode(id), null, GetUserInfoByIdResponse.class);
    }

    public GetUserInfosResponse getUserInfoFromNickname(String nickname) throws HttpException {
        return call("GET", "/user/search?nickname=" + encode(nickname), null, GetUserInfosResponse.class);
    }

    public FriendInvitationResponse sendFriendInvitation(String friendId, String message) throws HttpException {
        JsonObject body = new JsonObject();
        body.addProperty("friendId", friendId);
        body.addProperty("message", message);
        return call("POST", "/friendship/invite", body, FriendInvitationResponse.class);
    }

    public UserRelationshipResponse getAllUserRelationship() throws HttpException {
        return call("GET", "/friendship/all", null, UserRelationshipResponse.class);
    }

    /**
     * A null value encodes as an empty string; the catch wraps the checked exception.
     */
    private static String encode(String value) throws HttpException {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new HttpException(e);
        }
    }

    private <T> T call(String method, String path, JsonObject body, Class<T> type) throws HttpException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
            connection.setRequestMethod(method);
            // Sent on each call once any earlier response, the login included, has set a cookie.
            if (sessionCookie != null) {
                connection.setRequestProperty("Cookie", sessionCookie);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            String cookie = connection.getHeaderField("Set-Cookie");
            if (cookie != null) {
                // Keeps what precedes the first semicolon, e.g. "sid=abc; Path=/; HttpOnly"
                // becomes "sid=abc"; this runs before the status is checked, so error answers can
                // replace the cookie too.
                sessionCookie = cookie.split(";", 2)[0];
            }
            boolean ok = status >= 200 && status < 300;
            // Error answers come on the error stream, which may be null; read then gives null, and
            // the exception message becomes e.g. "500 null".
            String text = AsyncHttpClient.read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                throw new HttpException(status, text);
            }
            // Gson fills fields by JSON name, and missing fields keep their defaults, such as code
            // 0; an empty body gives null.
            return GSON.fromJson(text, type);
        } catch (IOException e) {
            // Connection and stream failures surface as HttpException with the cause attached.
            throw new HttpException(e);
        }
    }
}
