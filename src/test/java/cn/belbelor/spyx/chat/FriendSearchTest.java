/*
 * Drives GameSearchFriendActivity against the app server with real other users. A nickname is put
 * into the search box and submitted through the IME search action, which fills search_friend_list.
 * Tapping a result either opens UserDetailActivity (the user themself or a friend) or shows an
 * invitation dialog, which is sent with its positive button. Outcomes are read from toasts and
 * from the other user's friendship list over HTTP. start() must run first, because every helper
 * reads the activity and list fields it sets.
 */
package cn.belbelor.spyx.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.SealUserInfoManager;
import cn.belbelor.spyx.ui.activity.GameSearchFriendActivity;
import cn.belbelor.spyx.ui.activity.UserDetailActivity;

import io.rong.imageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendSearchTest extends ChatTestCase {

    private GameSearchFriendActivity activity;
    private ListView list;

    /**
     * Waits on both the adapter count and the laid-out child count, so rows can be tapped as soon
     * as this returns; with 0 it waits for the list to empty.
     */
    private void search(String nickname, int rows) {
        submit(nickname);
        waitUntil(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
    }

    private void submit(String nickname) {
        ((EditText) activity.findViewById(R.id.search_edit)).setText(nickname);
        ((EditText) activity.findViewById(R.id.search_edit)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private void tap(String nickname) {
        tapRow(list, row -> row.findViewById(R.id.search_name), nickname);
    }

    /**
     * The latest AlertDialog's whole content view is taken to be the message EditText.
     */
    private void inviteWithMessage(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The tap is expected to start UserDetailActivity, which is then built from that started
     * intent.
     */
    private UserDetailActivity detailOf(String nickname) {
        tap(nickname);
        return Robolectric.buildActivity(UserDetailActivity.class, started(UserDetailActivity.class)).setup().get();
    }

    private void start() {
        activity = Robolectric.buildActivity(GameSearchFriendActivity.class).setup().get();
        list = activity.findViewById(R.id.search_friend_list);
    }

    @Test
    public void strangerGetsAnInvitationWithTheDefaultGreeting() throws Exception {
        loginAppUser("me", "侦探甲");
        User stranger = new User("stranger", "侦探丙");
        start();

        // "侦探" matches the app's user and the stranger, giving two rows.
        search("侦探", 2);
        tap("侦探丙");
        // Sent with an empty message; the friendship row checked below carries "我是侦探甲" in its
        // place.
        inviteWithMessage("");

        waitUntil(() -> activity.getString(R.string.request_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject row = stranger.friends().getJSONArray("result").getJSONObject(0);
        assertEquals("侦探甲", row.getJSONObject("user").getString("nickname"));
        assertEquals("我是侦探甲", row.getString("message"));
    }

    @Test
    public void selfAndFriendsOpenTheirDetailOthersAlreadyFriendsOrUnmatched() throws Exception {
        String me = loginAppUser("me", "侦探甲");
        User friend = new User("friend", "侦探乙");
        User other = new User("other", "侦探丁");
        friend.invite(me, "你好");
        // Loads all user info, then waits until the friend is held locally before searching.
        SealUserInfoManager.getInstance().getAllUserInfo();
        waitUntil(() -> SealUserInfoManager.getInstance().getFriendByID(friend.id) != null);
        // Per User.invite this befriends at once, so inviting 侦探丁 from the app later gets
        // "你们已经是好友".
        other.invite(me, "你好");
        start();
        // Three rows: the app's user, the friend and 侦探丁.
        search("侦探", 3);

        ImageLoader.getInstance().pause(); // the portrait's load waits, so the view still names its image
        for (String[] user : new String[][]{{"侦探甲", "me"}, {"侦探乙", "friend"}}) {
            UserDetailActivity detail = detailOf(user[0]);
            assertEquals(user[0], ((TextView) detail.findViewById(R.id.user_name)).getText().toString());
            String portrait = ImageLoader.getInstance().getLoadingUriForView((ImageView) detail.findViewById(R.id.user_portrait));
            assertTrue(portrait, portrait.startsWith("http://files.playhost.example/image/" + user[1] + ".png"));
        }
        ImageLoader.getInstance().resume();
        // Cleared so the wait below only passes on a toast shown after this point.
        ShadowToast.reset();
        tap("侦探丁");
        inviteWithMessage("又是我");
        waitUntil(() -> "你们已经是好友".equals(ShadowToast.getTextOfLatestToast()));

        search("无此人", 0);

        // With no active network, a new search should toast network_not_available and leave the
        // latest dialog closed.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit("侦探");
        waitUntil(() -> activity.getString(R.string.network_not_available).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
