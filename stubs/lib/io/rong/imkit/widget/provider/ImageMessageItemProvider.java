// Stand-in for RongCloud IMKit's ImageMessageItemProvider: draws an image message.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.view.View;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.message.ImageMessage;

@ProviderTag(messageContent = ImageMessage.class)
public class ImageMessageItemProvider extends IContainerItemProvider.MessageProvider<ImageMessage> {
    @Override
    protected View newContentView(Context context) {
        return new AsyncImageView(context);
    }

    @Override
    protected void bindContentView(View view, ImageMessage content) {
        ((AsyncImageView) view).setResource(content.getRemoteUri().toString(), 0);
    }

    @Override
    public String getContentSummary(ImageMessage content) {
        return "[图片]";
    }
}
