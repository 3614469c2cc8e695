/*
 * Shows the library's conversation list fragment in the main container under a fixed title, using
 * the app's own adapter in place of the default one.
 */
package cn.belbelor.spyx.ui.activity;

import android.os.Bundle;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.adapter.SubConversationListAdapterEx;

import io.rong.imkit.fragment.SubConversationListFragment;

/** The user's conversations; a tap opens one. */
public class SubConversationListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("消息");
        SubConversationListFragment fragment = new SubConversationListFragment();
        // The adapter is set before the fragment is committed, so the list is built with it.
        fragment.setAdapter(new SubConversationListAdapterEx(this));
        getSupportFragmentManager().beginTransaction().add(R.id.main, fragment).commit();
    }
}
