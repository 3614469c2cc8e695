package cn.belbelor.spyx.utils;

import android.net.Uri;

/** An image given by its uri. */
public class Resource {

    private final Uri uri;

    public Resource(Uri uri) {
        this.uri = uri;
    }
}
