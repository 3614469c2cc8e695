/*
 * Fills the detail layout from a Friend parcelable passed as the "friend" extra. Its name becomes
 * both the window title and the name label. Its portrait uri, resolved by the user-info manager,
 * is loaded into the image view with the app's shared display options.
 */
package cn.belbelor.spyx.ui.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.SealUserInfoManager;
import cn.belbelor.spyx.db.Friend;

import io.rong.imageloader.core.ImageLoader;

/** A user's name and portrait, given as the extra "friend". */
public class UserDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        Friend friend = getIntent().getParcelableExtra("friend");
        // Without the extra the layout stays empty and the default title remains.
        if (friend != null) {
            setTitle(friend.getName());
            ((TextView) findViewById(R.id.user_name)).setText(friend.getName());
            ImageLoader.getInstance().displayImage(SealUserInfoManager.getInstance().getPortraitUri(friend),
                    (ImageView) findViewById(R.id.user_portrait), App.getOptions());
        }
    }
}
