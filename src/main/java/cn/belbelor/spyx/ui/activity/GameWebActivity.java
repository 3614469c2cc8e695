/*
 * Hosts a GameWebFragment in R.id.main, titled from the intent's "title" extra, and hands it the
 * intent's "link" URL right after adding it.
 */
package cn.belbelor.spyx.ui.activity;

import android.os.Bundle;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.fragment.GameWebFragment;

public class GameWebActivity extends BaseActivity
{
	private GameWebFragment webFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_game_web);

		setTitle(this.getIntent().getStringExtra("title"));
		
		webFragment = new GameWebFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.main, webFragment).commit();
        getSupportFragmentManager().beginTransaction().show(webFragment);
        
        String link = this.getIntent().getStringExtra("link");
        
        webFragment.setUrl(link);
	}
}
