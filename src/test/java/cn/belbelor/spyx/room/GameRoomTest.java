package cn.belbelor.spyx.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;

import org.junit.Test;

/** Job 13: the room fills over the cable, starts, shows the script, the stages and, once over, the result. */
public class GameRoomTest extends RoomTestCase {

    @Test
    public void filledRoomStartsAndShowsScriptStagesAndResult() throws Exception {
        loginGameUser("room-me", "小明", "rong-me");
        GameRoomActivity room = room("100017"); // 古宅疑云, 3 players, seed 5 waiting
        ListView members = room.findViewById(R.id.room_members);
        waitUntil(() -> members.getAdapter().getCount() == 2);
        assertEquals("古宅疑云  房间号：100017", text(room, R.id.title_label));
        assertTrue(shown(room, R.id.room_members) && !shown(room, R.id.room_script));
        assertEquals("波洛", text(row(members, 0), R.id.text1));
        assertEquals("小明", text(row(members, 1), R.id.text1));

        CablePlayer third = CablePlayer.seed(1).subscribe("100017");
        waitUntil(() -> shown(room, R.id.room_script) && members.getAdapter().getCount() == 3 && page(room, 2) != null);
        // The app user joined second: 二妹.
        assertEquals("你是二妹。你知道父亲还活着。", text(page(room, 0), R.id.content));
        View actors = page(room, 1);
        assertEquals("大哥", tagText(actors.findViewById(R.id.player_1), "name"));
        assertEquals("33岁", tagText(actors.findViewById(R.id.player_2), "age"));
        assertEquals("小弟", tagText(actors.findViewById(R.id.player_3), "name"));
        assertEquals(View.GONE, actors.findViewById(R.id.player_4).getVisibility());
        View tasks = page(room, 2);
        assertEquals("保守父亲的秘密。", text(tasks, R.id.main_task));
        assertEquals("谁最先发现遗体不见？", text(tasks, R.id.other_task_1));
        assertEquals(View.GONE, tasks.findViewById(R.id.other_task_2).getVisibility());

        room.findViewById(R.id.tab_stage).performClick();
        ListView stages = room.findViewById(R.id.state_line);
        move("100017", "stage=2");
        waitUntil(() -> text(row(stages, 2), R.id.state).equals("进行中"));
        assertEquals("已完成", text(row(stages, 1), R.id.state));
        assertEquals("未开始", text(row(stages, 3), R.id.state));
        assertEquals("讨论", text(row(stages, 2), R.id.title));

        move("100017", "state=over");
        waitUntil(() -> page(room, 3) != null && room.findViewById(R.id.result_button).getVisibility() == View.VISIBLE);
        assertEquals("真相：父亲假死以躲避债主，二妹知情并帮他藏进了祠堂的夹墙。", text(page(room, 3), R.id.content));
        assertEquals("已完成", text(row(stages, 3), R.id.state));
        third.close();
    }
}
