/*
 * Covers both vote screens: the text game's single-page GameVoteActivity and the voice game's
 * GameVotePagerActivity, which shows one question per page. Each voting test fills a room, moves
 * the game to polling and builds the vote activity from the intent returned by started(). It then
 * answers every question and reads the submitted vote back from the game_players messages another
 * cable player receives. A polling_done action from that player is then expected to finish the
 * screen. The helpers find pager pages by their first button's tag and the guide overlay among the
 * content view's children, and read checkbox state from the drawable's resource id.
 */
package cn.belbelor.spyx.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;
import cn.belbelor.spyx.ui.activity.GameVoteActivity;
import cn.belbelor.spyx.ui.activity.GameVotePagerActivity;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The vote screens the room opens in polling; the last vote ends the game and closes them. */
public class VoteTest extends RoomTestCase {

    @Test
    public void textGameVotesOnTheVoteScreen() throws Exception {
        int me = loginGameUser("room-me", "小明", "rong-me").getJSONObject("user").getInt("id");
        CablePlayer owner = CablePlayer.seed(4).subscribe("100016"); // 午夜列车, text, 2 players
        GameRoomActivity room = room("100016"); // the app user is 沈记者
        waitUntil(() -> shown(room, R.id.room_script));
        move("100016", "state=polling");
        // Robolectric does not launch started activities by itself, so the vote screen is built
        // from the room's intent.
        GameVoteActivity vote = Robolectric.buildActivity(GameVoteActivity.class, started(GameVoteActivity.class)).setup().get();
        View task = vote.findViewById(R.id.other_task_1);
        waitUntil(() -> text(task, R.id.title).equals("谁说了谎？"));
        assertEquals("周乘务", tagText(vote.findViewById(R.id.actor_1), "name"));
        assertEquals(View.GONE, vote.findViewById(R.id.other_task_2).getVisibility());

        // A later game_info in polling opens no second vote screen.
        move("100016", "stage=2");
        ListView stages = room.findViewById(R.id.state_line);
        waitUntil(() -> text(row(stages, 2), R.id.state).equals("进行中"));
        // The stage change does reach the room (row 2 is in progress), yet no further activity was
        // started.
        assertNull(shadowOf(room).getNextStartedActivity());

        // The suspect and the best player are single choices, the task a multiple one; all are needed.
        vote.findViewById(R.id.actor_1).performClick();
        vote.findViewById(R.id.actor_2).performClick();
        assertEquals(View.GONE, vote.findViewById(R.id.actor_1).findViewWithTag("signal").getVisibility());
        // Tapping actor_2 after actor_1 leaves only actor_2's mark: the suspect is a single
        // choice.
        assertEquals(View.VISIBLE, vote.findViewById(R.id.actor_2).findViewWithTag("signal").getVisibility());
        vote.findViewById(R.id.player_1).performClick();
        vote.findViewById(R.id.commit).performClick();
        // The task is still unanswered, so commit is refused with this toast.
        assertEquals("请完成所有投票题目", ShadowToast.getTextOfLatestToast());
        // Taps 0, 2, 0: answer 0 goes on and then off, leaving only answer 2 checked.
        tap(task, 0, 2, 0);
        assertEquals("[false, false, true]", checked(task, 3));
        tap(task, 1);
        vote.findViewById(R.id.commit).performClick();

        JsonObject mine = voteOf(owner, me);
        // Killer 22 comes from actor_2 and best 21 from player_1. In the task, answer 2 was
        // checked before answer 1, and the expected ids read 2023 then 2022.
        assertEquals("[22][{\"task_tpl_id\":202,\"answer_ids\":[2023,2022]}][21]",
                "" + mine.get("killer_actor_ids") + mine.get("tasks") + mine.get("best_ids"));
        // After sending, commit turns invisible but the screen stays open.
        waitUntil(() -> vote.findViewById(R.id.commit).getVisibility() == View.INVISIBLE);
        assertFalse(vote.isFinishing());
        // The owner's polling_done completes the two players' votes, after which the screen is
        // expected to finish.
        owner.perform("polling_done", "actor_ids", new int[]{22}, "tasks", new JsonArray(), "best_ids", new int[]{22});
        waitUntil(vote::isFinishing);
        owner.close();
    }

    @Test
    public void voiceGameVotesPageByPageWithTheGuideOnce() throws Exception {
        JSONObject login = loginGameUser("room-me", "小明", "rong-me");
        // Play 1 with type 1 gives a voice game. The app user creates and enters the room before
        // the cable player subscribes.
        String code = createGame(login.getString("jwt"), 1, 1); // 雪夜山庄, voice; the app user is 林管家
        GameRoomActivity room = room(code);
        CablePlayer other = CablePlayer.seed(2).subscribe(code);
        waitUntil(() -> shown(room, R.id.room_script));
        move(code, "state=polling");
        Intent intent = started(GameVotePagerActivity.class);
        GameVotePagerActivity vote = Robolectric.buildActivity(GameVotePagerActivity.class, intent).setup().get();
        // The guide is checked only after the main looper has run 1.1 s of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(guide(vote).isShowing());

        // Page 0: the main task, a suspect among the actors; page 1 single choice; page 2 multiple choice.
        waitUntil(() -> page(vote, 0) != null && text(page(vote, 0), R.id.title).equals("找出凶手，同时不让账簿的秘密被人发现。"));
        // Child 1 of page 0's choice group is 苏小姐.
        assertEquals("苏小姐", text(((ViewGroup) page(vote, 0).findViewById(R.id.choice)).getChildAt(1), R.id.content));
        tap(vote, 0, 1);
        vote.findViewById(R.id.next_button).performClick();
        assertEquals("账簿现在在谁手里？", text(page(vote, 1), R.id.title));
        // Page 1 is a single choice: tapping 0 and then 2 leaves only 2 checked.
        tap(vote, 1, 0, 2);
        assertEquals("[false, false, true]", checked(page(vote, 1), 3));
        vote.findViewById(R.id.right_button).performClick();
        // Page 2 is still unanswered, so submitting is refused.
        assertEquals("请完成所有投票题目", ShadowToast.getTextOfLatestToast());
        vote.findViewById(R.id.next_button).performClick();
        // On the last page the next button is hidden.
        assertEquals(View.GONE, vote.findViewById(R.id.next_button).getVisibility());
        // Page 2 is a multiple choice: tapping 0, 3, 0 toggles 0 off again, leaving only 3.
        tap(vote, 2, 0, 3, 0);
        assertEquals("[false, false, false, true]", checked(page(vote, 2), 4));
        vote.findViewById(R.id.right_button).performClick();

        JsonObject mine = voteOf(other, login.getJSONObject("user").getInt("id"));
        // Suspect 12 comes from page 0; the tasks come from pages 1 and 2 in page order.
        assertEquals("[12][{\"task_tpl_id\":101,\"answer_ids\":[1013]},{\"task_tpl_id\":102,\"answer_ids\":[1024]}]",
                "" + mine.get("killer_actor_ids") + mine.get("tasks"));
        waitUntil(() -> vote.findViewById(R.id.right_button).getVisibility() == View.INVISIBLE);
        assertFalse(vote.isFinishing());

        // The guide was shown once: the vote screen opened again shows none.
        ActivityController<GameVotePagerActivity> again = Robolectric.buildActivity(GameVotePagerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // A new activity from the same intent shows no guide, so the shown-once state outlives a
        // single instance.
        assertNull(guide(again.get()));
        // Destroyed so that only the first vote screen is left open for the finish check.
        again.destroy();

        other.perform("polling_done", "actor_ids", new int[]{11}, "tasks", new JsonArray());
        waitUntil(vote::isFinishing);
        other.close();
    }

    @Test
    public void voteScreensOpenWithoutScriptInfo() {
        GameVoteActivity vote = Robolectric.buildActivity(GameVoteActivity.class).setup().get();
        assertEquals(View.VISIBLE, vote.findViewById(R.id.commit).getVisibility());
        GameVotePagerActivity pager = Robolectric.buildActivity(GameVotePagerActivity.class).setup().get();
        assertEquals(0, ((ViewPager) pager.findViewById(R.id.vote_pager)).getAdapter().getCount());
    }

    /** The user's record in the players the other player hears once the user has voted. */
    private static JsonObject voteOf(CablePlayer other, int userId) {
        // A one-element array lets the lambda hand its match back to this method.
        JsonObject[] mine = new JsonObject[1];
        // The predicate is re-run on each game_players message until one holds the user's record
        // with polling_done 1. If a message holds several such records, the last one wins.
        other.await("game_players", m -> {
            for (JsonElement p : m.getAsJsonArray("players")) {
                JsonObject o = p.getAsJsonObject();
                if (o.get("user_id").getAsInt() == userId && o.get("polling_done").getAsInt() == 1) mine[0] = o;
            }
            return mine[0] != null;
        });
        return mine[0];
    }

    /** The pager's page at this position (its first choice button's tag is position * 10000). */
    private static View page(GameVotePagerActivity vote, int position) {
        ViewGroup pager = vote.findViewById(R.id.vote_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only pages the pager currently holds as children are searched; for any other
            // position the method gives null.
            if ((Integer) pager.getChildAt(i).findViewById(R.id.button).getTag() == position * 10000) return pager.getChildAt(i);
        }
        return null;
    }

    private static ShowcaseView guide(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Only the content view's direct children are searched for the overlay.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView) return (ShowcaseView) content.getChildAt(i);
        }
        return null;
    }

    /** Taps these answers of a question in turn. */
    private static void tap(View question, int... answers) {
        for (int i : answers) ((ViewGroup) question.findViewById(R.id.choice)).getChildAt(i).findViewById(R.id.button).performClick();
    }

    /** Taps these answers of a pager page in turn; each tap rebuilds the pages. */
    private static void tap(GameVotePagerActivity vote, int position, int... answers) {
        // The page is looked up again for every tap, because each tap rebuilds the pages and an
        // earlier view would be stale.
        for (int i : answers) tap(page(vote, position), i);
    }

    /** Whether each of the first n answers shows the checked box. */
    private static String checked(View question, int n) {
        boolean[] on = new boolean[n];
        for (int i = 0; i < n; i++) {
            ImageView box = ((ViewGroup) question.findViewById(R.id.choice)).getChildAt(i).findViewById(R.id.cbx);
            // Checked state is read from the resource id of the drawable the box was given, via
            // Robolectric's shadow.
            on[i] = shadowOf(box.getDrawable()).getCreatedFromResId() == R.drawable.checkbox_on;
        }
        return Arrays.toString(on);
    }
}
