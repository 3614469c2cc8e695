/*
 * Keeps at most one progress dialog in a static field, opened by show and closed by dismiss.
 */
package cn.belbelor.spyx.server.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/** The one progress dialog shown while a request runs. */
public class LoadDialog {

    private static ProgressDialog dialog;

    public static void show(Context context) {
        // A finishing activity gets no dialog.
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        // Closes any earlier dialog first.
        dismiss(context);
        dialog = new ProgressDialog(context);
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss(Context context) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when not showing, so a later show starts fresh.
        dialog = null;
    }
}
