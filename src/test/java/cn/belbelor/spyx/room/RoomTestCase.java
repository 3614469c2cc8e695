package cn.belbelor.spyx.room;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.belbelor.spyx.AppTestCase;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the room tests: the room screen, the script pages, list rows, moving a game. */
public abstract class RoomTestCase extends AppTestCase {

    /** The room of the game with this code, opened as the lobby opens it (room_info = the server's game). */
    public static GameRoomActivity room(String code) throws Exception {
        // The room screen takes the "game" object of the info endpoint as its room_info extra.
        String game = new JSONObject(http("GET", "http://api.playhost.example/api/games/info_by_code?code=" + code, null, null))
                .getJSONObject("game").toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameRoomActivity.class).putExtra("room_info", game);
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(GameRoomActivity.class, intent).setup().get();
    }

    /** A game made by the user with this jwt; its code. */
    static String createGame(String jwt, int playId, int type) throws Exception {
        String answer = http("POST", "http://api.playhost.example/api/games/create", "play_id=" + playId + "&type=" + type + "&is_public=1", jwt);
        return new JSONObject(answer).getJSONObject("game").getString("code");
    }

    /** Moves a game for the test (state and/or stage). */
    static void move(String code, String form) throws Exception {
        // The form is posted to the game server's stub endpoint, for example "stage=2" or
        // "state=over".
        http("POST", "http://game-server.example/stub/games/" + code, form, null);
    }

    static boolean shown(FragmentActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A page of the script pager by its item id (0 script, 1 actors, 2 tasks, 3 result); its view. */
    static View page(FragmentActivity a, int itemId) {
        Fragment script = a.getSupportFragmentManager().findFragmentById(R.id.room_script);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<item id>" in the
        // script panel's child manager. This gives null until that page has been made.
        Fragment f = script.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_viewpager + ":" + itemId);
        return f != null ? f.getView() : null;
    }

    static String text(FragmentActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String tagText(View root, String tag) {
        // This is the first view under root with this tag. The cast fails unless it is a TextView.
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    /** The row the list draws at position i. */
    static View row(ListView list, int i) {
        // A fresh row from the adapter (no view to reuse) shows the current data, not what the
        // screen last drew.
        return list.getAdapter().getView(i, null, list);
    }
}
