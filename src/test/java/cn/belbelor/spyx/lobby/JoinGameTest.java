/*
 * Covers the ways the home screen sends a user into a room. On start, the home checks for a game
 * the user is in and offers to go back to it. It also consumes a room code stored in the config
 * preferences, and a home destroyed before that check answers leaves the code stored. The code
 * keypad builds a code digit by digit with clear and delete. It joins a waiting room and refuses
 * full, started and unknown codes, each with its own toast. The quick game joins an open room or
 * reports that there is none.
 */
package cn.belbelor.spyx.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Back to a running game, join by code, quick game. */
public class JoinGameTest extends LobbyTestCase {

    /**
     * Posting to STUB plus a code changes that room's players or state on the server before the
     * app looks at it.
     */
    private static final String STUB = "http://game-server.example/stub/games/";
    /**
     * Indexed by digit, so DIGITS[c - '0'] maps a code character to its key.
     */
    private static final int[] DIGITS = {R.id.code_0, R.id.code_1, R.id.code_2, R.id.code_3, R.id.code_4,
            R.id.code_5, R.id.code_6, R.id.code_7, R.id.code_8, R.id.code_9};

    /**
     * Opens the keypad from home, then taps each digit of code in order.
     */
    private static Dialog keypad(MainActivity home, String code) {
        home.findViewById(R.id.join_game).performClick();
        // Checking for room_code makes sure the latest showing dialog is the keypad and not an
        // earlier dialog.
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.room_code) != null);
        Dialog keypad = ShadowDialog.getLatestDialog();
        for (char c : code.toCharArray()) keypad.findViewById(DIGITS[c - '0']).performClick();
        return keypad;
    }

    @Test
    public void runningGameOrStoredRoomCodeLeadsBackToTheRoom() throws Exception {
        String jwt = loginGameUser("back-1", "侦探丙", "rong-back-1").getString("jwt");
        // Creating a game makes this user part of it, so the next home start finds a running game.
        String code = new JSONObject(http("POST", "http://game-server.example/api/games/create", "play_id=2&type=1&is_public=1", jwt))
                .getJSONObject("game").getString("code");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title is compared to tell the return-to-room offer apart from other dialogs.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "返回房间".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(code, room().getString("code"));

        loginGameUser("back-2", "侦探丁", "rong-back-2");
        // The app's own preferences file, written through the first home.
        SharedPreferences prefs = home.getSharedPreferences("config", Context.MODE_PRIVATE);
        prefs.edit().putString("room_code", "100003").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A stored code sends the new home straight into that room, and the code is then removed.
        assertEquals("100003", room().getString("code"));
        assertFalse(prefs.contains("room_code"));

        // A home left before the check answers keeps the stored code for the next one.
        prefs.edit().putString("room_code", "100003").commit();
        // The activity goes through its whole life before the check can answer, so the stored code
        // must remain.
        Robolectric.buildActivity(MainActivity.class).create().start().stop().destroy();
        // Waits until no dialog is left showing, meaning the check has finished.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(prefs.contains("room_code"));
    }

    @Test
    public void keypadCodeJoinsAWaitingRoom() throws Exception {
        loginGameUser("join-1", "侦探乙", "rong-join-1");
        MainActivity home = home();
        // Ten digits are typed to show that the field takes all of them.
        Dialog keypad = keypad(home, "1234567890");
        assertEquals("1234567890", text(keypad.getWindow().getDecorView(), R.id.room_code));
        keypad.findViewById(R.id.code_clear).performClick();
        for (char c : "1000123".toCharArray()) keypad.findViewById(DIGITS[c - '0']).performClick();
        keypad.findViewById(R.id.code_delete).performClick();
        // Seven digits typed with the last one deleted leaves the six-digit 100012.
        assertEquals("100012", text(keypad.getWindow().getDecorView(), R.id.room_code));
        keypad.findViewById(R.id.dialog_ok).performClick();
        // The keypad closes on OK before the room opens.
        assertFalse(keypad.isShowing());
        JSONObject room = room();
        assertEquals("100012", room.getString("code"));
        assertEquals("waiting", room.getString("state"));
    }

    @Test
    public void keypadRefusesFullStartedAndUnknownRooms() throws Exception {
        // Room 100001 (a play for two) gets its second player and is put back to waiting: full.
        http("POST", STUB + "100001", "join=seed-2&state=waiting", null);
        // Room 100002 is set to playing, so joining it must fail as already started.
        http("POST", STUB + "100002", "state=playing", null);
        loginGameUser("join-2", "侦探戊", "rong-join-2");
        MainActivity home = home();
        String[][] cases = {{"100001", home.getString(R.string.game_room_full)},
                {"100002", home.getString(R.string.game_has_start_error)}, {"999999", home.getString(R.string.game_code_error)}};
        for (String[] c : cases) {
            ShadowToast.reset();
            keypad(home, c[0]).findViewById(R.id.dialog_ok).performClick();
            // Each toast is awaited because the check is asynchronous, and no room screen may
            // start.
            waitUntil(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(home).getNextStartedActivity());
        }
    }

    @Test
    public void quickGameJoinsAnOpenRoomOrSaysThereIsNone() throws Exception {
        String jwt = loginGameUser("quick-1", "侦探己", "rong-quick-1").getString("jwt");
        // The server's own quick answer gives the room that the button is expected to join.
        String open = new JSONObject(http("GET", "http://game-server.example/api/games/quick", null, jwt)).getJSONObject("game").getString("code");
        MainActivity home = home();
        home.findViewById(R.id.fast_game_3).performClick();
        assertEquals(open, room().getString("code"));

        // Codes 100001 to 100024 are all set to over, so none of them is open for the second try.
        for (int code = 100001; code <= 100024; code++) http("POST", STUB + code, "state=over", null);
        home.findViewById(R.id.fast_game_3).performClick();
        waitUntil(() -> home.getString(R.string.fast_no_game).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
