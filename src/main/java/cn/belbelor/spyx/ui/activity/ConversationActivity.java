/*
 * Opens a single chat: the intent's data uri gives the window title from its title parameter and
 * is passed unchanged to the library's conversation fragment in the main container. The intent
 * must carry a data uri.
 */
package cn.belbelor.spyx.ui.activity;

import android.os.Bundle;

import cn.belbelor.spyx.R;

import io.rong.imkit.fragment.ConversationFragment;

/** One conversation, given by the intent's rong://…/conversation/{type}?targetId=&title= uri. */
public class ConversationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(getIntent().getData().getQueryParameter("title"));
        ConversationFragment fragment = new ConversationFragment();
        fragment.setUri(getIntent().getData());
        getSupportFragmentManager().beginTransaction().add(R.id.main, fragment).commit();
    }
}
