package cn.belbelor.spyx.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import cn.belbelor.spyx.ui.activity.ConversationActivity;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;
import cn.belbelor.spyx.ui.activity.MainActivity;
import cn.belbelor.spyx.ui.activity.SubConversationListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class InvitationLinkTest extends ChatTestCase {

    @Test
    public void tappedInvitationOpensHomeWhichJoinsThatRoom() throws Exception {
        String me = loginAppUser("me", "侦探甲");
        // The game user is given the chat id returned by the app login.
        loginGameUser("me", "侦探甲", me);
        new User("host", "房主").send("private", me, "RC:ImgTextMsg", new JSONObject().put("title", "房主邀请你")
                .put("content", "房间号：100003").put("imageUrl", "").put("url", "spyx://game?code=100003"));

        ListView list = Robolectric.buildActivity(SubConversationListActivity.class).setup().get().getWindow()
                .getDecorView().findViewWithTag("rc_list");
        waitUntil(() -> list.getChildCount() == 1);
        // The row is matched by its last message, which shows the invitation's title.
        tapRow(list, row -> row.findViewWithTag("rc_content"), "房主邀请你");
        ListView messages = Robolectric.buildActivity(ConversationActivity.class, started(ConversationActivity.class))
                .setup().get().getWindow().getDecorView().findViewWithTag("rc_list");
        waitUntil(() -> messages.getChildCount() == 1);
        messages.getChildAt(0).findViewWithTag("rc_content").performClick();

        Intent home = started(MainActivity.class);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("100003", RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("room_code", ""));
        // Setup of MainActivity, reading the stored code, is what starts the room.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        JSONObject room = new JSONObject(started(GameRoomActivity.class).getStringExtra("room_info"));
        assertEquals("100003", room.getString("code"));
    }
}
