/*
 * Drives the login screen through guest logins and sign-in-app logins against the test servers.
 * device sets the secure Android id that serves as the guest's open id, and install makes an app
 * package visible so that the screen shows the matching button. A successful login is checked by
 * the home screen being started and by comparing the stored preferences with what the servers
 * return. A failure is checked by the toast shown, no screen being started and the login screen
 * staying open.
 */
package cn.belbelor.spyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;

import cn.belbelor.spyx.ui.activity.GameLoginActivity;
import cn.belbelor.spyx.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    private GameLoginActivity start() {
        // setup drives the activity through create, start and resume, so its views and their
        // visibility are in place before the test reads them.
        return Robolectric.buildActivity(GameLoginActivity.class).setup().get();
    }

    /** This device's id, the guest's open id. */
    private static String device(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return androidId;
    }

    /**
     * Registering the package in the shadow package manager is what the screen sees as the app
     * being installed.
     */
    private static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void guestLoginStoresTheUserAndOpensHome() throws Exception {
        // Neither sign-in app is installed here, so only the guest button shows.
        device("device-1");
        GameLoginActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fast_login).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wechat_login).getVisibility());

        activity.findViewById(R.id.fast_login).performClick();

        started(MainActivity.class);
        SharedPreferences prefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        String userId = prefs.getString("loginid", "");
        // The user record is fetched from the app server by the stored login id, so the stored
        // profile must match what the server holds.
        JSONObject user = new JSONObject(http("GET", "http://app.playhost.example/user/" + userId, null, null)).getJSONObject("result");
        // Guest nicknames begin with a fixed prefix.
        assertTrue(prefs.getString("loginnickname", "").startsWith("游客 "));
        assertEquals(user.getString("nickname"), prefs.getString("loginnickname", ""));
        assertEquals(user.getString("portraitUri"), prefs.getString("loginPortrait", ""));
        assertFalse(prefs.getString("loginToken", "").isEmpty());
        assertFalse(prefs.getString("gameToken", "").isEmpty());
        assertTrue(prefs.getInt("gameUserId", 0) > 0);
        assertTrue(prefs.getInt("gameLevel", 0) > 0);
        assertEquals(activity.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A guest on another device gets an account of their own.
        device("device-2");
        start().findViewById(R.id.fast_login).performClick();
        started(MainActivity.class);
        assertNotEquals(userId, prefs.getString("loginid", ""));
    }

    @Test
    public void refusedLoginShowsTheErrorAndStays() throws Exception {
        // The server is told to refuse this open id, which device also sets as the device id
        // before the screen starts.
        http("POST", "http://app.playhost.example/stub/refuse_login", "openid=" + device("device-refused"), null);
        GameLoginActivity activity = start();

        activity.findViewById(R.id.fast_login).performClick();

        waitUntil(() -> activity.getString(R.string.login_api_fail).equals(ShadowToast.getTextOfLatestToast()));
        // The activity's own start queue must be empty, because a refused login opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void weChatLoginUsesTheSignInProfile() throws Exception {
        // With this package installed, the guest button and the other sign-in button are hidden.
        install(RuntimeEnvironment.getApplication(), "com.tencent.mm");
        GameLoginActivity activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fast_login).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.qq_login).getVisibility());

        activity.findViewById(R.id.wechat_login).performClick();

        started(MainActivity.class);
        // The profile the sign-in server hands out; the stored nickname and portrait must come
        // from it.
        JSONObject profile = new JSONObject(http("GET", "http://sns.playhost.example/umeng/WEIXIN", null, null));
        SharedPreferences prefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals(profile.getString("name"), prefs.getString("loginnickname", ""));
        assertEquals(profile.getString("iconurl"), prefs.getString("loginPortrait", ""));
        // Posting only the open id looks up the same game user, whose id must be the one stored.
        JSONObject gameUser = new JSONObject(http("POST", "http://api.playhost.example/api/users/wechat",
                "wechat%5Bopenid%5D=" + profile.getString("openid"), null)).getJSONObject("user");
        assertEquals(gameUser.getInt("id"), prefs.getInt("gameUserId", 0));
    }

    @Test
    public void qqLoginWithoutProfileShowsTheError() throws Exception {
        install(RuntimeEnvironment.getApplication(), "com.tencent.mobileqq");
        // Deleting this provider's profile makes the sign-in step fail.
        http("DELETE", "http://sns.playhost.example/umeng/QQ", null, null);
        GameLoginActivity activity = start();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wechat_login).getVisibility());

        activity.findViewById(R.id.qq_login).performClick();

        // Waits for the fixed error text; no home screen may follow it.
        waitUntil(() -> "QQ信息获取失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
