package cn.belbelor.spyx.clues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.room.CablePlayer;
import cn.belbelor.spyx.room.RoomTestCase;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Clue rooms searched through the room's clue panel while another player acts over the cable. */
@Config(qualifiers = "h1000dp") // tall enough for every room tile
public class ClueTest extends RoomTestCase {
    /**
     * Set inside the test; the helpers below read them, so they must be set first.
     */
    private GameRoomActivity room;
    private GridView grid;
    private ViewPager pager;

    @Test
    public void cluesAreSearchedUnlockedAndPublishedRoomByRoom() throws Exception {
        loginGameUser("me", "侦探甲", "me");
        CablePlayer host = CablePlayer.seed(1).subscribe("100001"); // 雪夜山庄: the host plays 林管家, the app user 苏小姐
        room = room("100001");
        grid = room.findViewById(R.id.proof_menu_grid);
        pager = room.findViewById(R.id.proof_pager);
        room.findViewById(R.id.tab_proof).performClick();
        // Only three tiles, and 10 AP to start.
        waitUntil(() -> grid.getChildCount() == 3 && text(R.id.ap_count).equals("剩余AP点 : 10")); // the hidden 密室 is left out
        // Study: 0 of 7 found, 2 AP per search, 0 of 1 occupant.
        assertEquals("0/7 每次2点 0/1人", menu("书房"));
        assertEquals("0/2 每次1点 -", menu("花园"));
        // The cellar shows the lock icon; the study does not.
        assertEquals(View.VISIBLE, menuView("地下室").findViewById(R.id.menu_licked).getVisibility());
        assertEquals(View.GONE, menuView("书房").findViewById(R.id.menu_licked).getVisibility());

        // The host is in the study (size 1): full; the cellar is locked.
        host.perform("enter_clue_menu", "clue_menu_id", 101);
        waitUntil(() -> menu("书房").endsWith("1/1人"));
        tapMenu("书房");
        assertEquals("房间已满！", ShadowToast.getTextOfLatestToast());
        tapMenu("地下室");
        assertEquals("房间被锁住了！", ShadowToast.getTextOfLatestToast());
        // The host finds one study clue, then entering menu 0 takes it out, freeing the study
        // (0/1) with 1/7 found.
        host.perform("search_clue_tpl", "clue_menu_id", 101);
        host.perform("enter_clue_menu", "clue_menu_id", 0);
        waitUntil(() -> menu("书房").equals("1/7 每次2点 0/1人"));
        // Outside a room the category view shows.
        assertEquals(View.VISIBLE, room.findViewById(R.id.category_view).getVisibility());

        // Inside the study, where nothing is public yet: the search action and the AP.
        tapMenu("书房");
        View panel = room.findViewById(R.id.room_proof);
        waitUntil(() -> shown(R.id.action_view) && text(panel, R.id.unit_ap).equals("每次2点"));
        assertEquals(View.GONE, room.findViewById(R.id.category_view).getVisibility());
        // Empty: the host's clue is not public and the app user has found nothing.
        assertEquals(0, pager.getAdapter().getCount());
        assertEquals("剩余10点", text(R.id.total_ap));

        // The clue found shows on the page being viewed, marked new.
        room.findViewById(R.id.search_button).performClick();
        // One search costs 2 AP: 10 to 8.
        waitUntil(() -> pager.getAdapter().getCount() == 1 && text(R.id.total_ap).equals("剩余8点"));
        assertEquals("剩余AP点 : 8", text(R.id.ap_count));
        // The app user's own locked clue: no publish button yet, an unlock button.
        assertEquals("苏小姐在书房发现的 公开:GONE 解锁:VISIBLE", proof("保险箱里有一本账簿。"));
        assertEquals(View.VISIBLE, page("保险箱里有一本账簿。").findViewById(R.id.proof_new).getVisibility());
        host.perform("public_clue_tpl", "clue_tpl_id", 1001);
        waitUntil(() -> pager.getAdapter().getCount() == 2);
        // Another player's clue shows neither button to the app user.
        assertEquals("林管家在书房发现的 公开:GONE 解锁:GONE", proof("一封带血的信，落款是主人的笔迹。"));

        // Four more searches spend the AP; a fifth finds nothing though a clue is left.
        for (int i = 0; i < 5; i++) room.findViewById(R.id.search_button).performClick();
        waitUntil(() -> text(R.id.total_ap).equals("剩余0点") && pager.getAdapter().getCount() == 6);

        // A wrong password keeps the ledger locked; the diary opens without one; then the right password.
        unlock("保险箱里有一本账簿。", "0000");
        // Moving on builds the diary's page; a pager page that is not built is not a child.
        room.findViewById(R.id.next_button).performClick();
        waitUntil(() -> page("撕碎的日记，需要拼好才能读。") != null);
        page("撕碎的日记，需要拼好才能读。").findViewById(R.id.open_button).performClick();
        // The diary opens without a dialog, so the latest dialog is still the ledger's, closed
        // after its OK.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // only the ledger's dialog, closed
        waitUntil(() -> proof("撕碎的日记，需要拼好才能读。").endsWith("公开:VISIBLE 解锁:GONE"));
        assertEquals("苏小姐在书房发现的 公开:GONE 解锁:VISIBLE", proof("保险箱里有一本账簿。"));
        // Unlocking adds no page.
        assertEquals(6, pager.getAdapter().getCount());
        unlock("保险箱里有一本账簿。", "1208");
        waitUntil(() -> proof("保险箱里有一本账簿。").endsWith("公开:VISIBLE 解锁:GONE"));
        page("保险箱里有一本账簿。").findViewById(R.id.public_button).performClick();
        // Once published, both buttons are gone.
        waitUntil(() -> proof("保险箱里有一本账簿。").endsWith("公开:GONE 解锁:GONE"));

        // Back to the categories, which stay while others act: public clues, then the user's private ones.
        room.findViewById(R.id.back_button).performClick();
        waitUntil(() -> shown(R.id.category_view));
        host.perform("enter_clue_menu", "clue_menu_id", 102);
        host.perform("search_clue_tpl", "clue_menu_id", 102);
        // The host searches the garden while the app user is on the categories; the tile must
        // refresh.
        waitUntil(() -> menu("花园").startsWith("1/2"));
        assertEquals(View.GONE, room.findViewById(R.id.action_view).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.back_button).getVisibility());
        assertEquals("剩余AP点 : 0", text(R.id.ap_count));
        // The category view holds the public clues only: the host's letter and the published
        // ledger.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("林管家在书房发现的 公开:GONE 解锁:GONE", proof("一封带血的信，落款是主人的笔迹。"));
        assertEquals("苏小姐在书房发现的 公开:GONE 解锁:GONE", proof("保险箱里有一本账簿。"));
        room.findViewById(R.id.private_proof_button).performClick();
        // Private clues: the app user's five finds minus the published ledger, four in all.
        waitUntil(() -> pager.getAdapter().getCount() == 4 && page("撕碎的日记，需要拼好才能读。") != null);
        assertNull(page("保险箱里有一本账簿。"));
        host.close();
    }

    private boolean shown(int id) {
        return room.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }

    private View menuView(String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.menu_name).equals(title)) return grid.getChildAt(i);
        }
        throw new AssertionError(title + " not shown");
    }

    /** A clue room's tile: found/total clues, cost, and occupants of size ("-" when unlimited). */
    private String menu(String title) {
        View v = menuView(title);
        return text(v, R.id.proof_count) + " " + text(v, R.id.unit_ap) + " "
                + (v.findViewById(R.id.menu_user_count).getVisibility() == View.VISIBLE ? text(v, R.id.menu_user_count) : "-");
    }

    private void tapMenu(String title) {
        View v = menuView(title);
        // The grid position is first visible plus child index; the child index alone is wrong once
        // the grid scrolls.
        int position = grid.getFirstVisiblePosition() + grid.indexOfChild(v);
        grid.performItemClick(v, position, grid.getItemIdAtPosition(position));
        waitUntil(() -> true);
    }

    /** The built pager page showing this clue, or null. */
    private View page(String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text(pager.getChildAt(i), R.id.proof_content).equals(title)) return pager.getChildAt(i);
        }
        // Null rather than a failure, since off-screen pages are not built; waits use this to poll
        // for a page.
        return null;
    }

    /** A clue's page: who found it where, and its publish and unlock buttons. */
    private String proof(String title) {
        // Fails if the page is not built; call it only when page() would find it.
        View p = page(title);
        return text(p, R.id.proof_title) + " 公开:" + (p.findViewById(R.id.public_button).getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE")
                + " 解锁:" + (p.findViewById(R.id.open_button).getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE");
    }

    private void unlock(String title, String password) {
        page(title).findViewById(R.id.open_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().<EditText>findViewById(R.id.content).setText(password);
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.dialog_ok).performClick();
    }
}
