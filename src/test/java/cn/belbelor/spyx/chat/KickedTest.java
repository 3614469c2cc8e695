/*
 * Connects to the chat service a second time with the app user's own token. The app must then
 * start GameLoginActivity with kickedByOtherClient set, and that activity's alert closes through
 * its ok view.
 */
package cn.belbelor.spyx.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class KickedTest extends ChatTestCase {

    @Test
    public void connectElsewhereOpensLoginWithTheNotice() throws Exception {
        loginAppUser("me", "侦探甲");
        // The token is the one loginAppUser saved under loginToken.
        connect(RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("loginToken", ""));

        Intent login = started(GameLoginActivity.class);
        assertTrue(login.getBooleanExtra("kickedByOtherClient", false));
        Robolectric.buildActivity(GameLoginActivity.class, login).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getWindow().findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
    }
}
