// Stand-in for RongCloud IMKit's FilePlugin: picks a file and sends a link to it (a rich message named after the file).
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imlib.model.MessageContent;
import io.rong.message.RichContentMessage;

public class FilePlugin extends ImagePlugin {
    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(android.R.drawable.ic_menu_save);
    }

    @Override
    public String obtainTitle(Context context) {
        return "文件";
    }

    @Override
    protected String mimeType() {
        return "*/*";
    }

    /**
     * IMKit's FilePlugin sends a FileMessage, not a RichContentMessage.
     */
    @Override
    protected MessageContent content(Uri picked) {
        return RichContentMessage.obtain(picked.getLastPathSegment(), "", "", picked.toString());
    }
}
