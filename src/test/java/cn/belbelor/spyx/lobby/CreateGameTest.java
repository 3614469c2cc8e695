/*
 * Tests room creation from the lobby in two steps. First, the grid of published plays must page
 * and filter like the other lobby lists, and tapping a play must open that play's screen with its
 * id. Second, the play's screen must show the play's details and actors and create a room with the
 * chosen mode and visibility. The new room is read from the intent of the started room screen. A
 * play not yet published must be refused with a toast, and no screen may start.
 */
package cn.belbelor.spyx.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameCreateActivity;
import cn.belbelor.spyx.ui.activity.MainActivity;
import cn.belbelor.spyx.ui.activity.ScriptCreateActivity;

import com.sevenheaven.segmentcontrol.SegmentControl;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Choose a published play and create a room for it. */
public class CreateGameTest extends LobbyTestCase {

    /**
     * Base query of the published plays; the pull and filter helpers append page and filter
     * parameters to it.
     */
    private static final String PUBLISHED = "http://games.example/api/plays/published";

    /**
     * Opens a play's screen for the given script_id and waits until the placeholder title is
     * replaced, which means the play's info has arrived.
     */
    private static ScriptCreateActivity script(int id) {
        ScriptCreateActivity screen = Robolectric.buildActivity(ScriptCreateActivity.class, new Intent().putExtra("script_id", id)).setup().get();
        waitUntil(() -> !"剧本详情".equals(text(screen.getWindow().getDecorView(), R.id.title_label)));
        return screen;
    }

    @Test
    public void publishedPlaysFollowPullsAndFilters() throws Exception {
        loginGameUser("create-1", "侦探壬", "rong-create-1");
        MainActivity home = home();
        home.findViewById(R.id.create_game).performClick();
        GameCreateActivity screen = open(GameCreateActivity.class);
        GridView grid = screen.findViewById(R.id.script_grid);
        pulls(grid, PUBLISHED, "plays");

        allFilters(screen, grid, "plays", PUBLISHED);

        // Clicking position 1 rather than 0 checks that the id passed on is that row's own id and
        // not simply the first one.
        grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
        assertEquals(grid.getAdapter().getItemId(1), started(ScriptCreateActivity.class).getIntExtra("script_id", 0));
    }

    @Test
    public void scriptCreateShowsThePlayAndCreatesTheChosenRoom() throws Exception {
        // The logged-in user's id, used below to check that the new room belongs to them.
        int me = loginGameUser("create-2", "侦探癸", "rong-create-2").getJSONObject("user").getInt("id");
        // Read straight from the server so the shown player count can be compared with the live
        // value.
        JSONObject play = new JSONObject(http("GET", "http://games.example/api/plays/4/info", null, null)).getJSONObject("play");
        ScriptCreateActivity activity = script(4);
        View screen = activity.getWindow().getDecorView();
        assertEquals("迷雾港口", text(screen, R.id.title_label));
        assertEquals(play.getInt("players_count") + "人玩过", text(screen, R.id.player_count));
        assertEquals("本格", text(screen, R.id.type));
        assertEquals("陆远", actor(screen.findViewById(R.id.player_3)));
        // Play 4 has four actors, so the fifth card stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.player_5).getVisibility());

        // 文字 and 私密: a text game, not public.
        ((SegmentControl) screen.findViewById(R.id.game_mode_segment)).getChildAt(1).performClick();
        ((SegmentControl) screen.findViewById(R.id.game_style_segment)).getChildAt(1).performClick();
        screen.findViewById(R.id.create_button).performClick();
        JSONObject room = room();
        assertEquals(4, room.getJSONObject("play").getInt("id"));
        // Type 2 and is_public 0 follow from picking the second segment of each control.
        assertEquals(2, room.getInt("type"));
        assertEquals(0, room.getInt("is_public"));
        assertEquals(me, room.getJSONObject("user").getInt("id"));
        assertEquals("waiting", room.getString("state"));

        // A play not yet published cannot have a room.
        ScriptCreateActivity noticed = script(15);
        noticed.findViewById(R.id.create_button).performClick();
        waitUntil(() -> "创建游戏失败".equals(ShadowToast.getTextOfLatestToast()));
        // On failure, no room screen is started.
        assertNull(shadowOf(noticed).getNextStartedActivity());
    }
}
