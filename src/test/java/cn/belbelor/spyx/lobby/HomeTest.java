/*
 * Walks the home screen once for a freshly logged-in level-1 user. It checks the name and level
 * header, that both banner images load, and that the second banner opens its topic page in a web
 * screen. It also checks the guide screen's rendered text and that the unfinished buttons and the
 * locked quick game each answer with a toast. Finally, each of the four options menu entries must
 * start its own screen, in order.
 */
package cn.belbelor.spyx.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.GameScriptPreviousActivity;
import cn.belbelor.spyx.ui.activity.GameSearchFriendActivity;
import cn.belbelor.spyx.ui.activity.GameWebActivity;
import cn.belbelor.spyx.ui.activity.GuideActivity;
import cn.belbelor.spyx.ui.activity.MainActivity;
import cn.belbelor.spyx.ui.activity.RongWebActivity;
import cn.belbelor.spyx.ui.activity.SubConversationListActivity;

import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The home screen, and the menu of MainActivity. */
public class HomeTest extends LobbyTestCase {

    @Test
    public void homeShowsUserBannerGuideAndMenu() throws Exception {
        loginGameUser("home-1", "侦探甲", "rong-home-1");
        MainActivity home = home();
        assertEquals("侦探甲", text(home.getWindow().getDecorView(), R.id.user_name));
        assertEquals("Lv. 1", text(home.getWindow().getDecorView(), R.id.user_level));

        Banner banner = home.findViewById(R.id.image_banner);
        // The banner holds two image views, each loaded asynchronously.
        assertEquals(2, banner.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView image = (ImageView) banner.getChildAt(i);
            waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
            // The first pixel must match the served placeholder image, which shows a real bitmap
            // was loaded and not a default drawable.
            assertEquals(0xFF4DB6AC, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0)); // stubs/data/placeholder.png
        }
        banner.getChildAt(1).performClick();
        GameWebActivity web = open(GameWebActivity.class);
        assertEquals("侦探学院", web.getTitle().toString());
        WebView page = (WebView) ((ViewGroup) web.findViewById(R.id.main)).getChildAt(0);
        // The page is the first child of the web screen's main layout; its shadow records the last
        // URL it was asked to load.
        assertEquals("http://files.playhost.example/topics/2.html", shadowOf(page).getLastLoadedUrl());

        home.findViewById(R.id.player_guide).performClick();
        GuideActivity guideScreen = open(GuideActivity.class);
        assertEquals("新手指引", guideScreen.getTitle().toString());
        String guide = text(guideScreen.getWindow().getDecorView(), R.id.content);
        // The guide arrives as HTML, and the absence of a literal <p> shows it was rendered rather
        // than shown as markup.
        assertTrue(guide.startsWith("新手指引") && guide.contains("全员投票后公布真相") && !guide.contains("<p>"));

        for (int id : new int[]{R.id.dayup_button, R.id.visitor_button, R.id.task_button, R.id.rank_button, R.id.email_button}) {
            // Reset so that each toast read belongs to this button and not to the previous one.
            ShadowToast.reset();
            home.findViewById(id).performClick();
            assertEquals(home.getString(R.string.function_uncomplete), ShadowToast.getTextOfLatestToast());
        }
        home.findViewById(R.id.fast_game_2).performClick();
        // A level-1 user is refused the second quick game.
        assertEquals("满5级才能进入，加油吧！", ShadowToast.getTextOfLatestToast());

        RoboMenu menu = new RoboMenu(home);
        // The menu is filled into a RoboMenu by hand, so its items can be selected without an
        // action bar.
        home.onCreateOptionsMenu(menu);
        Class<?>[] screens = {SubConversationListActivity.class, GameScriptPreviousActivity.class,
                GameSearchFriendActivity.class, RongWebActivity.class};
        assertEquals(screens.length, menu.size());
        for (int i = 0; i < screens.length; i++) {
            // Each item must report itself handled, and the next started screen must be the one at
            // the same index.
            assertTrue(home.onOptionsItemSelected(menu.getItem(i)));
            started(screens[i]);
        }
    }
}
