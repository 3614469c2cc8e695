package cn.belbelor.spyx.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.ui.activity.MainActivity;
import cn.belbelor.spyx.ui.activity.RongWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RongWebTest extends ChatTestCase {

    @Test
    public void aboutFromTheMenuLoadsTheRongCloudSite() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(3);
        RongWebActivity web = Robolectric.buildActivity(RongWebActivity.class, started(RongWebActivity.class)).setup().get();
        // The exact URL is checked, trailing slash included.
        assertEquals("http://rongcloud.cn/", shadowOf((WebView) web.findViewById(R.id.rongweb_webview)).getLastLoadedUrl());
    }
}
