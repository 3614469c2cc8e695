// Stand-in for RongCloud's ImageMessage (RC:ImgMsg): the image's uri.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {
    private final String imageUri;

    private ImageMessage(String imageUri) {
        this.imageUri = imageUri;
    }

    public static ImageMessage obtain(Uri imageUri) {
        return new ImageMessage(imageUri.toString());
    }

    public Uri getRemoteUri() {
        return Uri.parse(imageUri);
    }
}
