/*
 * Checks the grid of noticed plays, pulled like the other lobby lists, and the detail screen
 * opened from its first item. That screen's labels, five actor cards, hidden sixth card,
 * description and reservation count must match the play served with id 15.
 */
package cn.belbelor.spyx.lobby;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameScriptPreviousActivity;
import cn.belbelor.spyx.ui.activity.ScriptPreviousDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The noticed plays and a preview's detail. */
public class ScriptPreviewTest extends LobbyTestCase {

    /**
     * Base query of the noticed plays, extended with page numbers by the pull checks.
     */
    private static final String NOTICED = "http://scripts.example/api/plays/noticed";

    @Test
    public void previewsPullAndOpenAFilledDetail() throws Exception {
        loginGameUser("preview-1", "侦探子", "rong-preview-1");
        GameScriptPreviousActivity screen = Robolectric.buildActivity(GameScriptPreviousActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.script_grid);
        pulls(grid, NOTICED, "plays");

        // The grid's first item is expected to be play 15, whose info is fetched below.
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        View detail = open(ScriptPreviousDetailActivity.class).getWindow().getDecorView();
        // The name label stays empty until the detail has loaded.
        waitUntil(() -> !text(detail, R.id.name).isEmpty());
        assertEquals("剧名：雨夜来客", text(detail, R.id.name));
        assertEquals("作者：白鹭", text(detail, R.id.author));
        assertEquals("类型：本格", text(detail, R.id.type));
        assertEquals("人数：5人", text(detail, R.id.player_size));
        assertEquals("难度：进阶", text(detail, R.id.difficuty));
        assertEquals("上线时间：2017-07-01", text(detail, R.id.publish_date));
        int[] cards = {R.id.player_1, R.id.player_2, R.id.player_3, R.id.player_4, R.id.player_5};
        String[] actors = {"沈墨", "顾清", "陆远", "秦月", "苏瑾"};
        for (int i = 0; i < cards.length; i++) assertEquals(actors[i], actor(detail.findViewById(cards[i])));
        assertEquals(View.GONE, detail.findViewById(R.id.player_6).getVisibility());
        JSONObject play = new JSONObject(http("GET", "http://api.example/api/plays/15/info", null, null)).getJSONObject("play");
        assertEquals(play.getString("short_desc"), text(detail, R.id.script_detail));
        // Compared with the live reservation count rather than a fixed number.
        assertEquals(play.getInt("reserves_count") + "人预约", text(detail, R.id.preview_count));
    }
}
