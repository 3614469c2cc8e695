/*
 * Checks the chat conversation list with two other users sending over HTTP. The app's user posts
 * into discussion d1, then both others send the same two texts, one into d1 and one privately. The
 * list built by SubConversationListActivity should then show two rows with their unread marks and
 * last message. Tapping the friend's row leads to a ConversationActivity holding both private
 * messages. Rows are looked up through the tags rc_title, rc_unread and rc_content on the list's
 * children, so only rows that are laid out count.
 */
package cn.belbelor.spyx.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.belbelor.spyx.ui.activity.ConversationActivity;
import cn.belbelor.spyx.ui.activity.SubConversationListActivity;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ConversationListTest extends ChatTestCase {

    /**
     * Fails with the missing title rather than returning null, so a later findViewWithTag call
     * never hits a null row.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewWithTag("rc_title")).getText().toString().equals(title)) return row;
        }
        throw new AssertionError(title + " not shown");
    }

    /**
     * A hidden badge reads as "", so rows with and without unread messages can be compared as
     * strings.
     */
    private static String unread(View row) {
        TextView unread = row.findViewWithTag("rc_unread");
        return unread.getVisibility() == View.VISIBLE ? unread.getText().toString() : "";
    }

    @Test
    public void rowsShowUnreadAndOpenTheirConversation() throws Exception {
        String me = loginAppUser("me", "侦探甲");
        User friend = new User("friend", "侦探乙");
        User member = new User("member", "侦探丙");
        // Sent through the SDK with null callbacks, so this send's outcome is not checked here.
        RongIM.getInstance().sendMessage(Message.obtain("d1", Conversation.ConversationType.DISCUSSION,
                TextMessage.obtain("大家好")), null, null, null);
        // Both users send both texts, so d1 and the private chat each get two, and "几点？" is the
        // last of each.
        for (String text : new String[]{"今晚开局", "几点？"}) {
            member.send("discussion", "d1", "RC:TxtMsg", new JSONObject().put("content", text));
            friend.send("private", me, "RC:TxtMsg", new JSONObject().put("content", text));
        }

        ListView list = Robolectric.buildActivity(SubConversationListActivity.class).setup().get().getWindow()
                .getDecorView().findViewWithTag("rc_list");
        // Two rows: d1 and the private chat, which is titled by friend.id rather than by a
        // nickname.
        waitUntil(() -> list.getChildCount() == 2);
        // The discussion marks unread messages with "●", while the private row below counts them
        // ("2").
        assertEquals("●", unread(row(list, "d1")));
        assertEquals("2", unread(row(list, friend.id)));
        assertEquals("几点？", ((TextView) row(list, friend.id).findViewWithTag("rc_content")).getText().toString());

        tapRow(list, row -> row.findViewWithTag("rc_title"), friend.id);
        ListView messages = Robolectric.buildActivity(ConversationActivity.class, started(ConversationActivity.class))
                .setup().get().getWindow().getDecorView().findViewWithTag("rc_list");
        waitUntil(() -> messages.getChildCount() == 2);
        // Child 0 holds the earliest of the two private messages.
        assertEquals("今晚开局", ((TextView) messages.getChildAt(0).findViewWithTag("rc_content")).getText().toString());
    }
}
