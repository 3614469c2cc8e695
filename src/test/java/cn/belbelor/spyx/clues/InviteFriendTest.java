/*
 * Drives the sender's side of a friend invitation end to end. A logged-in user with one friend
 * opens waiting room 100003 and taps invite on the friend's row of the invite tab. The test then
 * reads the friend's inbox over HTTP with the friend's token and checks the rich message that
 * arrived. The friend link must be loaded into the user info cache before the room builds its
 * invite list, so the waits come before the tab is opened.
 */
package cn.belbelor.spyx.clues;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.SealUserInfoManager;
import cn.belbelor.spyx.chat.ChatTestCase;
import cn.belbelor.spyx.room.RoomTestCase;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Inviting a friend, the sender's side: the room's invite list sends a friend the game as a rich message. */
public class InviteFriendTest extends ChatTestCase {

    @Test
    public void inviteButtonSendsTheFriendTheGame() throws Exception {
        String me = loginAppUser("me", "侦探甲");
        loginGameUser("me", "侦探甲", me);
        User friend = new User("friend", "好友");
        friend.invite(me, "一起玩吧");
        SealUserInfoManager.getInstance().getAllUserInfo(); // as the login does
        // Blocks until the friend list has loaded, so the invite tab built later has a row for the
        // friend.
        waitUntil(() -> !SealUserInfoManager.getInstance().getFriends().isEmpty());

        GameRoomActivity room = RoomTestCase.room("100003"); // 古宅疑云, 3 players, waiting
        ListView members = room.findViewById(R.id.room_members);
        // The member list reaching two entries marks the room's first load as done before the tab
        // switch.
        waitUntil(() -> members.getAdapter().getCount() == 2);
        room.findViewById(R.id.tab_invite).performClick();
        ListView invite = room.findViewById(R.id.room_invite);
        // Exactly one row is expected: the single friend made above.
        waitUntil(() -> invite.getChildCount() == 1);
        assertEquals("好友", ((TextView) invite.getChildAt(0).findViewById(R.id.name)).getText().toString());
        invite.getChildAt(0).findViewById(R.id.invite).performClick();
        // The success toast is the only sign that the send finished, so the inbox is read only
        // after it.
        waitUntil(() -> "已成功发送邀请！".equals(ShadowToast.getTextOfLatestToast()));

        // since=0 asks for the whole inbox, read with the friend's token and not the sender's.
        JSONArray received = new JSONObject(http("GET", "http://im.playhost.example/messages?since=0", null, connect(friend.token)))
                .getJSONArray("messages");
        assertEquals(1, received.length());
        JSONObject message = received.getJSONObject(0);
        // Type, target and object name are joined into one string so one assertion shows all three
        // on failure. The target is the sender's id because the friend sees the message as a
        // private conversation with the sender.
        assertEquals("private " + me + " RC:ImgTextMsg", message.getString("type") + " " + message.getString("targetId")
                + " " + message.getString("objectName"));
        JSONObject content = message.getJSONObject("content");
        assertEquals("古宅疑云", content.getString("title"));
        // The summary line carries the room code and the play's player count and tags.
        assertEquals("房间号：100003 3人本 本格 烧脑", content.getString("content"));
        assertEquals("spyx://game?code=100003", content.getString("url"));
        assertEquals("http://files.playhost.example/plays/3/cover.jpg", content.getString("imageUrl"));
    }
}
