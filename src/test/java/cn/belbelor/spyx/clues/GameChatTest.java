/*
 * Checks the room's game chat against messages another player sends through the chat service. A
 * game is created over HTTP with that player as host. Its chatroom, named "game_" plus the room
 * code, then gets four message types in the room, and one more text arrives privately. Inside the
 * room, the chat tab is marked while hidden. The chatroom rows show the host's actor name and
 * portrait, the input offers only the picture plugin, and invitation taps do nothing. A private
 * conversation opened meanwhile keeps stock behaviour. Destroying the room must restore the stock
 * message providers, the file plugin and invitation handling.
 */
package cn.belbelor.spyx.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.chat.ChatTestCase;
import cn.belbelor.spyx.room.CablePlayer;
import cn.belbelor.spyx.ui.activity.ConversationActivity;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;
import cn.belbelor.spyx.ui.activity.MainActivity;

import io.rong.imkit.RongIM;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imkit.widget.provider.VoiceMessageItemProvider;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The room's game chat, with another player sending over the chat service. */
public class GameChatTest extends ChatTestCase {

    @Test
    public void playersChatAsTheirActorsWithTheGameInputUntilTheRoomCloses() throws Exception {
        String me = loginAppUser("me", "侦探甲");
        loginGameUser("me", "侦探甲", me);
        User other = new User("other", "访客");
        CablePlayer host = CablePlayer.user(other.id, "访客"); // the game user's rong id is the chat user's id
        // The host's jwt creates a public game; the returned game object is both the chatroom name
        // source and the room's room_info extra.
        JSONObject game = new JSONObject(http("POST", "http://api.playhost.example/api/games/create",
                "play_id=1&type=1&is_public=1", host.jwt)).getJSONObject("game");
        String chat = "game_" + game.getString("code");
        ActivityController<GameRoomActivity> controller = Robolectric.buildActivity(GameRoomActivity.class,
                new Intent().putExtra("room_info", game.toString())).setup();
        GameRoomActivity room = controller.get();
        waitUntil(() -> GameConst.gameConversationInfo.has(other.id + "_name")); // the game started: the host plays 林管家

        // Text, image, voice and invitation go to the chatroom; the private text below must not
        // join the room list, hence the count of 4.
        other.send("chatroom", chat, "RC:TxtMsg", new JSONObject().put("content", "我在书房"));
        other.send("chatroom", chat, "RC:ImgMsg", new JSONObject().put("imageUri", "http://files.playhost.example/image/letter.jpg"));
        other.send("chatroom", chat, "RC:VcMsg", new JSONObject().put("uri", "file:///voice.amr").put("duration", 3));
        other.send("chatroom", chat, "RC:ImgTextMsg", new JSONObject().put("title", "来我房间").put("content", "房间号：100005")
                .put("imageUrl", "").put("url", "spyx://game?code=100005"));
        other.send("private", me, "RC:TxtMsg", new JSONObject().put("content", "私聊"));
        ListView list = room.findViewById(R.id.room_chat).findViewWithTag("rc_list");
        Button chatTab = room.findViewById(R.id.tab_chat);
        waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals(room.getResources().getColor(R.color.red_text_color), chatTab.getCurrentTextColor()); // marked while hidden

        chatTab.performClick();
        waitUntil(() -> list.getChildCount() == 4);
        // The first three rows show the actor (林管家) and the actor portrait instead of the sender's
        // nickname.
        for (int i = 0; i < 3; i++) {
            assertEquals("林管家", tagText(list.getChildAt(i), "rc_name"));
            assertEquals("http://files.playhost.example/actors/11.jpg",
                    ((AsyncImageView) list.getChildAt(i).findViewWithTag("rc_portrait")).getResource());
        }
        assertEquals("我在书房", tagText(list.getChildAt(0), "rc_content"));
        assertEquals("http://files.playhost.example/image/letter.jpg",
                ((AsyncImageView) list.getChildAt(1).findViewWithTag("rc_content")).getResource());
        // The voice message's duration of 3 is shown as 3".
        assertEquals("3\"", tagText(list.getChildAt(2), "rc_content"));
        // The game input offers only the picture plugin.
        assertEquals(Arrays.asList("图片"), plugins(room.findViewById(R.id.room_chat)));
        // An invitation tapped inside the game is swallowed.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        list.getChildAt(3).findViewWithTag("rc_content").performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Nothing is stored as room_code either, so the invitation at 100005 left no trace.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getString("room_code", ""));

        // A private chat meanwhile: the sender's own name, and the file plugin too.
        Activity privateChat = conversation("private", other.id);
        ListView privateList = privateChat.getWindow().getDecorView().findViewWithTag("rc_list");
        waitUntil(() -> privateList.getChildCount() == 1);
        assertEquals("私聊", tagText(privateList.getChildAt(0), "rc_content"));
        // Outside the game chat, the sender is not shown as their actor.
        assertNotEquals("林管家", tagText(privateList.getChildAt(0), "rc_name"));
        assertEquals(Arrays.asList("图片", "文件"), plugins(privateChat.getWindow().getDecorView()));

        // The room closes: stock providers, input and link handling are back.
        controller.destroy();
        assertEquals(TextMessageItemProvider.class, RongIM.getInstance().getMessageProvider(TextMessage.class).getClass());
        assertEquals(ImageMessageItemProvider.class, RongIM.getInstance().getMessageProvider(ImageMessage.class).getClass());
        assertEquals(VoiceMessageItemProvider.class, RongIM.getInstance().getMessageProvider(VoiceMessage.class).getClass());
        Activity roomChat = conversation("chatroom", chat);
        assertEquals(Arrays.asList("图片", "文件"), plugins(roomChat.getWindow().getDecorView()));
        ListView roomList = roomChat.getWindow().getDecorView().findViewWithTag("rc_list");
        waitUntil(() -> roomList.getChildCount() == 4);
        // The same invitation, tapped outside the room, is expected to start MainActivity.
        roomList.getChildAt(3).findViewWithTag("rc_content").performClick();
        started(MainActivity.class);
        host.close();
    }

    /**
     * Builds ConversationActivity from an ACTION_VIEW intent whose path segment is the
     * conversation type and whose targetId query names the target.
     */
    private static Activity conversation(String type, String targetId) {
        Uri uri = Uri.parse("rong://cn.belbelor.spyx/conversation/" + type + "?targetId=" + targetId);
        return Robolectric.buildActivity(ConversationActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    private static String tagText(View row, String tag) {
        return ((TextView) row.findViewWithTag(tag)).getText().toString();
    }

    /**
     * Button texts under rc_plugins in child order, since the assertions compare ordered lists.
     */
    private static List<String> plugins(View root) {
        ViewGroup row = root.findViewWithTag("rc_plugins");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) titles.add(((Button) row.getChildAt(i)).getText().toString());
        return titles;
    }
}
