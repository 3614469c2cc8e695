/*
 * Drives one room screen through a whole game: the member list fills, and the script pager appears
 * once a third cable player subscribes. The script fragment is then detached and attached, the
 * stage rows follow moves made on the server, and the result page shows once the game is over.
 * Data reaches the screen through the server. room() loads the game by its code, move() posts a
 * state or stage change to the game server's stub endpoint, and each check follows a waitUntil on
 * the state that the step before left.
 */
package cn.belbelor.spyx.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;
import cn.belbelor.spyx.ui.adapter.NewTextReplyAdapter;
import cn.belbelor.spyx.ui.fragment.TimeLineFragment;

import io.rong.imlib.model.UserInfo;

import org.junit.Test;

import java.util.Collections;

/** The room fills over the cable, starts, shows the script, the stages and, once over, the result. */
public class GameRoomTest extends RoomTestCase {

    @Test
    public void filledRoomStartsAndShowsScriptStagesAndResult() throws Exception {
        loginGameUser("room-me", "小明", "rong-me");
        GameRoomActivity room = room("100017"); // 古宅疑云, 3 players, seed 5 waiting
        ListView members = room.findViewById(R.id.room_members);
        // With 2 of the 3 seats taken, the member list shows and the script panel stays hidden.
        waitUntil(() -> members.getAdapter().getCount() == 2);
        assertEquals("古宅疑云  房间号：100017", text(room, R.id.title_label));
        assertTrue(shown(room, R.id.room_members) && !shown(room, R.id.room_script));
        assertEquals("波洛", text(row(members, 0), R.id.text1));
        assertEquals("小明", text(row(members, 1), R.id.text1));
        // A member without a portrait gets the fallback image.
        View noPortrait = new NewTextReplyAdapter(room, Collections.singletonList(new UserInfo("rong-x", "无头像", null))).getView(0, null, members);
        assertEquals("无头像", text(noPortrait, R.id.text1));


        // The third subscriber fills the room, so the wait needs the script panel, three member
        // rows and the tasks page (item 2) all present.
        CablePlayer third = CablePlayer.seed(1).subscribe("100017");
        waitUntil(() -> shown(room, R.id.room_script) && members.getAdapter().getCount() == 3 && page(room, 2) != null);
        // The app user joined second: 二妹.
        assertEquals("你是二妹。你知道父亲还活着。", text(page(room, 0), R.id.content));

        // The script panel's view is made again: its pages and its one timeline come back with it.
        FragmentManager fragments = room.getSupportFragmentManager();
        Fragment script = fragments.findFragmentById(R.id.room_script);
        // Detaching and attaching with commitNow destroys and recreates the script fragment's view
        // before the wait runs, which is what the next checks test.
        fragments.beginTransaction().detach(script).commitNow();
        fragments.beginTransaction().attach(script).commitNow();
        waitUntil(() -> page(room, 2) != null && fragments.findFragmentById(R.id.time_line) != null);
        assertEquals("你是二妹。你知道父亲还活着。", text(room.findViewById(R.id.main_viewpager), R.id.content));
        // Counting TimeLineFragment instances across the activity catches a second timeline added
        // by the recreated view.
        assertEquals(1, fragments.getFragments().stream().filter(f -> f instanceof TimeLineFragment).count());
        View actors = page(room, 1);
        assertEquals("大哥", tagText(actors.findViewById(R.id.player_1), "name"));
        assertEquals("33岁", tagText(actors.findViewById(R.id.player_2), "age"));
        assertEquals("小弟", tagText(actors.findViewById(R.id.player_3), "name"));
        // This script has three actors, so the fourth slot is hidden.
        assertEquals(View.GONE, actors.findViewById(R.id.player_4).getVisibility());
        View tasks = page(room, 2);
        assertEquals("保守父亲的秘密。", text(tasks, R.id.main_task));
        assertEquals("谁最先发现遗体不见？", text(tasks, R.id.other_task_1));
        assertEquals(View.GONE, tasks.findViewById(R.id.other_task_2).getVisibility());

        room.findViewById(R.id.tab_stage).performClick();
        ListView stages = room.findViewById(R.id.state_line);
        // With stage 2 set, row 2 reads as in progress, earlier rows as done and later rows as not
        // started.
        move("100017", "stage=2");
        waitUntil(() -> text(row(stages, 2), R.id.state).equals("进行中"));
        assertEquals("已完成", text(row(stages, 1), R.id.state));
        assertEquals("未开始", text(row(stages, 3), R.id.state));
        assertEquals("讨论", text(row(stages, 2), R.id.title));

        // Ending the game adds the result page (item 3), shows the result button and marks the
        // last stage row done.
        move("100017", "state=over");
        waitUntil(() -> page(room, 3) != null && room.findViewById(R.id.result_button).getVisibility() == View.VISIBLE);
        assertEquals("真相：父亲假死以躲避债主，二妹知情并帮他藏进了祠堂的夹墙。", text(page(room, 3), R.id.content));
        assertEquals("已完成", text(row(stages, 3), R.id.state));
        third.close();
    }
}
