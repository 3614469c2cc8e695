// Stand-in for RongCloud IMKit's AsyncImageView: an ImageView that loads its picture from a uri.
package io.rong.imkit.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.rong.imageloader.core.ImageLoader;

public class AsyncImageView extends ImageView {
    private String resource;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows defaultResId (0: nothing) until the picture at uri has loaded. */
    public void setResource(String uri, int defaultResId) {
        resource = uri;
        if (defaultResId != 0) {
            setImageResource(defaultResId);
        } else {
            setImageDrawable(null);
        }
        if (!TextUtils.isEmpty(uri)) ImageLoader.getInstance().displayImage(uri, this);
    }

    /** The uri last given to setResource. */
    public String getResource() {
        return resource;
    }
}
