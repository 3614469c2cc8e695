/*
 * Covers the lobby's list of waiting games and the detail screen of one game. The list test first
 * stores a player level of 5 in the config preferences, so the second quick-game button is allowed
 * to open the list with rank 2. It then opens the list through the first button and checks paging,
 * every filter and the row texts, and that a tapped row hands the whole game JSON to the detail
 * screen. The detail test builds that screen from a game fetched by code, checks the play info and
 * actor cards, and joins after confirming a dialog.
 */
package cn.belbelor.spyx.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameDetailActivity;
import cn.belbelor.spyx.ui.activity.GameScriptActivity;
import cn.belbelor.spyx.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The waiting games (over HTTPS) and a game's detail. */
public class GameListTest extends LobbyTestCase {

    /**
     * rank=1 matches the list opened by fast_game_1 below; the helpers compare the shown items
     * against this query's answers.
     */
    private static final String WAITING = "https://games-api.example/api/games/waiting?rank=1";

    @Test
    public void waitingGamesFollowPullsAndFilters() throws Exception {
        loginGameUser("list-1", "侦探庚", "rong-list-1");
        // commit() rather than apply() so the level is written before the home screen reads it;
        // level 5 is what fast_game_2 needs.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("gameLevel", 5).commit();
        MainActivity home = home();
        home.findViewById(R.id.fast_game_2).performClick();
        // Only the intent started by the second button is checked, for its rank of 2; that screen
        // itself is not built.
        assertEquals(2, started(GameScriptActivity.class).getIntExtra("rank", 0));
        home.findViewById(R.id.fast_game_1).performClick();
        GameScriptActivity screen = open(GameScriptActivity.class);
        ListView list = screen.findViewById(R.id.script_list);
        pulls(list, WAITING, "games");

        allFilters(screen, list, "games", WAITING);

        // The adapter's items are the raw game objects, so the expected texts come from the same
        // JSON.
        JSONObject first = (JSONObject) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(first.getJSONObject("play").getString("title"), text(row, R.id.script_name));
        assertEquals(first.getJSONObject("user").getString("name") + "的房间", text(row, R.id.owner_name));
        // The row view made by getView is passed in, as a real tap would supply one.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent detail = started(GameDetailActivity.class);
        // game_info carries the game as a JSON string; its code identifies which game was handed
        // on.
        assertEquals(first.getString("code"), new JSONObject(detail.getStringExtra("game_info")).getString("code"));
    }

    @Test
    public void gameDetailShowsThePlayAndJoins() throws Exception {
        loginGameUser("detail-1", "侦探辛", "rong-detail-1");
        // The game as the list hands it on: room 100004 plays 迷雾港口 (play 4, four actors).
        String game = new JSONObject(http("GET", "http://game-server.example/api/games/info_by_code?code=100004", null, null))
                .getJSONObject("game").toString();
        GameDetailActivity screen = Robolectric.buildActivity(GameDetailActivity.class, new Intent().putExtra("game_info", game)).setup().get();
        // The detail layout is the first child inside the script_detail container.
        View detail = ((ViewGroup) screen.findViewById(R.id.script_detail)).getChildAt(0);
        // The type text stays empty until the play's info loads.
        waitUntil(() -> !text(detail, R.id.type).isEmpty());
        assertEquals("迷雾港口", text(screen.getWindow().getDecorView(), R.id.title_label));
        assertEquals("本格", text(detail, R.id.type));
        assertEquals("进阶", text(detail, R.id.difficuty));
        // One player has joined, out of the play's four.
        assertEquals("1/4 人", text(detail, R.id.player_count));
        assertTrue(text(detail, R.id.script_detail).startsWith("迷雾港口："));
        assertEquals("顾清", actor(detail.findViewById(R.id.player_2)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.player_4).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.player_5).getVisibility());

        screen.findViewById(R.id.join_button).performClick();
        // Joining asks for confirmation; the positive button goes ahead and opens the room.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("100004", room().getString("code"));
    }
}
