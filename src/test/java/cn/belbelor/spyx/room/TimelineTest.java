/*
 * Checks the timeline panel in a two-player room that a cable player (the owner) and the app user
 * fill. The app user can edit their own self-introduction and entries, but the owner's timeline
 * and the all-players view are only shown. The owner's introduction and entry are sent and
 * confirmed before the panel opens, so they are there to be shown later. Entries go through the
 * panel's dialog: save() sets the picker and text, and edit() first opens that dialog from a row.
 * The last step moves the game to over to check that editing is then turned off.
 */
package cn.belbelor.spyx.room;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The timeline panel of the script tab. */
public class TimelineTest extends RoomTestCase {

    @Test
    public void ownTimelineIsEditedOthersAndAllOnlyShown() throws Exception {
        loginGameUser("room-me", "小明", "rong-me");
        CablePlayer owner = CablePlayer.seed(1).subscribe("100001"); // 雪夜山庄, 2 players
        GameRoomActivity room = room("100001"); // the app user fills the room: 苏小姐
        waitUntil(() -> shown(room, R.id.room_script));
        owner.perform("set_introduction", "introduction", "我是管家");
        owner.perform("create_timeline", "time", "08:00:00", "desc", "我在大厅");
        // Waiting for a timelines message holding one entry makes sure the owner's entry exists
        // before the app user's panel is read.
        owner.await("timelines", m -> m.getAsJsonArray("timelines").size() == 1);

        room.findViewById(R.id.timeline_action_button).performClick();
        assertEquals(true, shown(room, R.id.time_line));
        View panel = room.getSupportFragmentManager().findFragmentById(R.id.time_line).getView();
        ListView list = panel.findViewById(R.id.time_line);
        // The second player slot becomes visible once both players are known; the names are read
        // only after that.
        waitUntil(() -> panel.findViewById(R.id.player_2).getVisibility() == View.VISIBLE);
        assertEquals("林管家", tagText(panel.findViewById(R.id.player_1), "name"));
        assertEquals("苏小姐", tagText(panel.findViewById(R.id.player_2), "name"));
        // Row 0 is the self-introduction row, and with none set it shows this prompt.
        assertEquals("编辑自我介绍", text(row(list, 0), R.id.detail));

        // Self-introduction, then two entries (the picker's time is sent), one edited, one deleted.
        edit(row(list, 0), -1, "我是访客");
        waitUntil(() -> text(row(list, 0), R.id.detail).equals("我是访客"));
        panel.findViewById(R.id.add_button).performClick();
        save(21, 30, "我在书房外");
        waitUntil(() -> list.getAdapter().getCount() == 2);
        panel.findViewById(R.id.add_button).performClick();
        save(9, 15, "我去了花园");
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // 09:15 was added second but sits in row 1, ahead of 21:30, so the entries after the
        // introduction are listed by time.
        assertEquals("09:15", text(row(list, 1), R.id.time));
        assertEquals("苏小姐", text(row(list, 1), R.id.name));
        // Hour 22 with the picker's kept minute 15 gives 22:15, which sorts after 21:30 and so
        // moves the edited entry to row 2.
        edit(row(list, 1), 22, "我在花园看雪");
        waitUntil(() -> text(row(list, 2), R.id.content).equals("我在花园看雪"));
        assertEquals("22:15", text(row(list, 2), R.id.time));
        // Deleting the 21:30 row takes the confirm dialog's positive button, and the 22:15 entry
        // then moves up to row 1.
        row(list, 1).findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("我在花园看雪", text(row(list, 1), R.id.content));

        // Another player's timeline: shown, not editable; then everyone's, by time.
        panel.findViewById(R.id.player_1).performClick();
        // Tapping player_1 switches the list to the owner's timeline.
        waitUntil(() -> text(row(list, 0), R.id.detail).equals("我是管家"));
        assertEquals("我在大厅", text(row(list, 1), R.id.content));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.add_button).getVisibility());
        panel.findViewById(R.id.show_all_button).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 3);
        // In the all-players view the owner's 08:00 entry comes before the app user's 22:15 one.
        assertEquals("林管家", text(row(list, 1), R.id.name));
        assertEquals("我在花园看雪", text(row(list, 2), R.id.content));

        // Once over, one's own timeline is no longer editable.
        move("100001", "state=over");
        waitUntil(() -> room.findViewById(R.id.timeline_action_button).getVisibility() == View.GONE);
        // Once the game is over, the list is back on the app user's own timeline: the introduction
        // and one entry.
        waitUntil(() -> list.getAdapter().getCount() == 2 && text(row(list, 0), R.id.detail).equals("我是访客"));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.add_button).getVisibility());
        owner.close();
    }

    /** Taps a row's edit button and saves the dialog with a new hour (or the shown one for -1) and text. */
    private static void edit(View row, int hour, String content) {
        row.findViewById(R.id.edit).performClick();
        TimePicker picker = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.time_picker);
        // For -1, the hour the picker already holds is sent back unchanged, and the minute is
        // always the picker's own. The self-introduction uses this path.
        save(hour < 0 ? picker.getHour() : hour, picker.getMinute(), content);
    }

    private static void save(int hour, int minute, String content) {
        // Works on whichever dialog is latest, so it must follow the click that opened the dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker picker = dialog.findViewById(R.id.time_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        ((EditText) dialog.findViewById(R.id.content)).setText(content);
        dialog.findViewById(R.id.dialog_ok).performClick();
    }
}
