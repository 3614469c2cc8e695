/*
 * Shows the guide text from the shared settings object in a text fragment under a fixed title. The
 * text is empty when the settings have not been loaded, and optString likewise returns an empty
 * string when the guide key is missing.
 */
package cn.belbelor.spyx.ui.activity;

import android.os.Bundle;

import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.fragment.GameTextFragment;

/** The player guide: the setting's guide text. */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("新手指引");
        GameTextFragment textFragment = new GameTextFragment();
        textFragment.setContent(GameConst.settingObj != null ? GameConst.settingObj.optString("guide") : "");
        getSupportFragmentManager().beginTransaction().add(R.id.main, textFragment).commit();
    }
}
