/*
 * Base for Robolectric tests. The test server starts once per class, and before each test its
 * state is reset and the GameConst statics are cleared, so one test's login or room cannot leak
 * into the next. The helpers let tests make real HTTP calls and wait for the app's background
 * requests by pumping the main looper. They also check which screen was started and log in a game
 * user by writing the same preference keys the app reads.
 */
package cn.belbelor.spyx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/** Tests run the app under Robolectric against the stand-in server, reset before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void resetState() throws Exception {
        // An empty body still sends a POST with a zero-length form.
        http("POST", "http://game-server.example/stub/reset", "", null);
        GameConst.settingObj = null;
        GameConst.subscription = null;
        GameConst.gameConversationInfo = null;
    }

    /** Runs the main looper until the condition holds, while background requests are answered. */
    public static void waitUntil(BooleanSupplier condition) {
        // A ten-second limit, after which the test fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the callbacks posted to the main looper, such as the results
            // BaseActivity.request posts from its pool threads; without this step they would never
            // reach onSuccess or onFailure.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen started (by anyone), which must be the given one (named or resolved from the intent). */
    public static Intent started(Class<?> screen) {
        // A one-element array lets the lambda store the intent it polled, because lambdas can only
        // capture effectively final locals.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent from the application's queue, so each call
        // consumes one start.
        waitUntil(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // An explicit intent names its class directly; an implicit one is resolved through the
        // package manager to the activity that would handle it.
        assertEquals(screen.getName(), intent[0].getComponent() != null ? intent[0].getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent[0], 0).activityInfo.name);
        return intent[0];
    }

    /** Calls a server directly; the answer's body (any status). */
    public static String http(String method, String url, String body, String bearer) throws Exception {
        // With a null bearer, no Authorization header is added.
        return read(request(method, url, body, "Authorization", bearer != null ? "Bearer " + bearer : null));
    }

    /** A request with its form body sent, and the header when its value is given. */
    public static HttpURLConnection request(String method, String url, String body, String header, String value) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (value != null) connection.setRequestProperty(header, value);
        // A body is never sent with GET, and a null body sends none for any method.
        if (body != null && !method.equals("GET")) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /** The answer's body (any status). */
    public static String read(HttpURLConnection connection) throws Exception {
        // Reading the status sends the request; for statuses of 400 and above, the body is in the
        // error stream.
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The error stream can be null, which yields an empty string.
            if (in != null) in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /** A game-server user, stored in the prefs as the login stores it; the server's answer. */
    public static JSONObject loginGameUser(String openid, String name, String rongId) throws Exception {
        // The field names are bracketed keys written percent-encoded, and only the name value is
        // URL-encoded here.
        String form = "wechat%5Bname%5D=" + URLEncoder.encode(name, "UTF-8") + "&wechat%5Bopenid%5D=" + openid
                + "&wechat%5Bheadimgurl%5D=http%3A%2F%2Ffiles.playhost.example%2Fimage%2F" + openid + ".png"
                + "&wechat%5Brongid%5D=" + rongId;
        JSONObject answer = new JSONObject(http("POST", "http://api.playhost.example/api/users/wechat", form, null));
        JSONObject user = answer.getJSONObject("user");
        // commit writes synchronously, so the app can read these keys as soon as this method
        // returns.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("gameToken", answer.getString("jwt"))
                .putInt("gameUserId", user.getInt("id"))
                .putInt("gameLevel", user.getInt("level"))
                .putString("loginid", rongId)
                .putString("loginnickname", name)
                .commit();
        return answer;
    }
}
