/*
 * Sets up the process once at start: keeps the Application in a static field, starts the chat
 * library, the app-wide chat listeners and the friend store, and offers helpers for checking
 * installed packages and building image-loading options.
 */
package cn.belbelor.spyx;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import io.rong.imkit.RongIM;

public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the other setup so that getInstance() returns this Application to code that
        // runs later, such as the default-avatar drawer.
        instance = this;
        RongIM.init(this);
        SealAppContext.init(this);
        SealUserInfoManager.getInstance().init(this);
    }

    public static App getInstance() {
        return instance;
    }

    public static boolean isWeiXinAvailable(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean isQQAvailable(Context context) {
        return isInstalled(context, "com.tencent.mobileqq");
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package of that name is installed, so
     * reaching the return means it is present.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static DisplayImageOptions getOptions() {
        return getOptionsWithDefaultImage(R.drawable.de_default_portrait);
    }

    /**
     * One image stands for loading, an empty URI and a failed load, and results are cached in
     * memory and on disk.
     */
    public static DisplayImageOptions getOptionsWithDefaultImage(int defaultImage) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImage)
                .showImageForEmptyUri(defaultImage)
                .showImageOnFail(defaultImage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
