// Stand-in for RongCloud's bundled image loader: Universal Image Loader's, as its own singleton (initialised by RongIM.init).
package io.rong.imageloader.core;

public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }
}
