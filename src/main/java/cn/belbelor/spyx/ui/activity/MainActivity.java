/*
 * Hosts the home fragment and builds an options menu whose item ids are array indexes, so
 * selecting an item opens the screen at that index.
 */
package cn.belbelor.spyx.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.fragment.GameHomeFragment;

/** The home screen, with a menu for the screens that only it reaches. */
public class MainActivity extends BaseActivity {

    /**
     * Parallel to MENU_TITLES: item id i opens MENU_SCREENS[i], so both arrays need the same
     * length and order.
     */
    private static final Class<?>[] MENU_SCREENS = {SubConversationListActivity.class,
            GameScriptPreviousActivity.class, GameSearchFriendActivity.class, RongWebActivity.class};
    private static final String[] MENU_TITLES = {"消息", "新剧本预告", "添加好友", "关于融云"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the home fragment by itself, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.main, new GameHomeFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU_TITLES.length; i++) {
            menu.add(Menu.NONE, i, i, MENU_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, MENU_SCREENS[item.getItemId()]));
        return true;
    }
}
