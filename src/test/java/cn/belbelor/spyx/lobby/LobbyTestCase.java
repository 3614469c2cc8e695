package cn.belbelor.spyx.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.belbelor.spyx.AppTestCase;
import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;
import cn.belbelor.spyx.ui.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Helpers of the lobby tests: home, started screens, texts, pulls, list contents against the server's. */
public abstract class LobbyTestCase extends AppTestCase {

    /** The home screen once its settings and the current-game check have arrived. */
    static MainActivity home() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The settings have loaded and no dialog is showing, so the current-game check has
        // finished.
        waitUntil(() -> GameConst.settingObj != null && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    static <T extends Activity> T open(Class<T> screen) {
        // Builds the screen from the intent that the last step started, so it gets the same
        // extras.
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
    }

    /** The game of the room opened next. */
    static JSONObject room() throws Exception {
        return new JSONObject(started(GameRoomActivity.class).getStringExtra("room_info"));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The name on an actor card. */
    static String actor(View card) {
        return ((TextView) card.findViewWithTag("name")).getText().toString();
    }

    /** Scrolls the list to its top (dy > 0) or end, then a finger drags over its pull-to-refresh view by dy. */
    static void pull(AbsListView list, int dy) {
        // A pull down (dy > 0) first scrolls to the top, and a pull up scrolls to the end. At most
        // 20 screen heights are scrolled, so a list that keeps growing cannot loop forever.
        int towards = dy > 0 ? -1 : 1;
        for (int i = 0; i < 20 && list.canScrollVertically(towards); i++) list.scrollListBy(towards * list.getHeight());
        // The touch goes to the list's parent, the pull-to-refresh view, not to the list.
        View frame = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        int x = frame.getWidth() / 2;
        // The finger lands at y 300, moves half of dy, then lifts at 300 + dy. For dy -400 that is
        // 300, 100, then -100.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 300 + dy / 2, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 300 + dy, 0));
    }

    static List<Long> shown(AdapterView<?> list) {
        List<Long> ids = new ArrayList<>();
        // Ids are kept in adapter order, so comparisons also check the order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(list.getAdapter().getItemId(i));
        return ids;
    }

    /** Waits until the list shows the items (by id) the server answers to url under key, pages 1 to pages. */
    static void awaitShown(AdapterView<?> list, String url, String key, int pages) throws Exception {
        List<Long> expected = new ArrayList<>();
        for (int page = 1; page <= pages; page++) {
            // Adds page either as the first query parameter or after an existing one: ...?rank=1
            // gets &page=1, and .../published gets ?page=1.
            JSONArray items = new JSONObject(http("GET", url + (url.contains("?") ? "&" : "?") + "page=" + page, null, null)).getJSONArray(key);
            for (int i = 0; i < items.length(); i++) expected.add(items.getJSONObject(i).getLong("id"));
        }
        // An empty answer would let an empty list pass.
        assertFalse(expected.isEmpty());
        waitUntil(() -> shown(list).equals(expected));
    }

    /** The first page shows, a pull up at the end appends page 2, a pull down at the top shows page 1 again. */
    static void pulls(AbsListView list, String url, String key) throws Exception {
        awaitShown(list, url, key, 1);
        // Dragging up at the end loads more, so page 2 is appended after page 1.
        pull(list, -400);
        awaitShown(list, url, key, 2);
        // Dragging down at the top refreshes, and the list goes back to page 1 alone.
        pull(list, 400);
        awaitShown(list, url, key, 1);
    }

    /** Every button of the level, size and type rows sends its query (see {@link #filters}). */
    static void allFilters(Activity screen, AdapterView<?> list, String key, String url) throws Exception {
        filters(screen, list, key, url, R.id.difficuty_layout, "新手", "level=1", "进阶", "level=2", "烧脑", "level=3");
        filters(screen, list, key, url, R.id.player_size_layout,
                "2-3人", "min_size=2&max_size=3", "4-5人", "min_size=4&max_size=5", "6-8人", "min_size=6&max_size=8");
        filters(screen, list, key, url, R.id.type_layout, "本格", "type=1", "变格", "type=2", "欢乐", "type=3");
    }

    /**
     * Taps each filter button of a row (labels and the query each must send, in pairs), then 全部: each time the
     * list changes to the server's answer to url with that query, or with none.
     */
    static void filters(Activity screen, AdapterView<?> list, String key, String url, int row, String... buttons)
            throws Exception {
        ViewGroup bar = screen.findViewById(row);
        // buttons holds label and query pairs, giving one pass per filter and one more for 全部.
        // Filter i is child i + 1, and 全部 is child 0. With six strings, the passes tap children 1,
        // 2, 3, then 0.
        for (int i = 0; i <= buttons.length / 2; i++) {
            boolean all = i == buttons.length / 2;
            TextView button = (TextView) bar.getChildAt(all ? 0 : i + 1);
            assertEquals(all ? "全部" : buttons[2 * i], button.getText().toString());
            List<Long> before = shown(list);
            button.performClick();
            awaitShown(list, all ? url : url + (url.contains("?") ? "&" : "?") + buttons[2 * i + 1], key, 1);
            // Every tap must change the list, so the data must differ between neighbouring
            // filters. 全部 comes last and restores the unfiltered list for the next row.
            assertNotEquals(before, shown(list));
        }
    }
}
