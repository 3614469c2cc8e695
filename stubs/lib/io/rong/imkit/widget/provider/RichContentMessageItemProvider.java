// Stand-in for RongCloud IMKit's RichContentMessageItemProvider: draws a rich message's title and text.
package io.rong.imkit.widget.provider;

import android.view.View;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.message.RichContentMessage;

@ProviderTag(messageContent = RichContentMessage.class)
public class RichContentMessageItemProvider extends IContainerItemProvider.MessageProvider<RichContentMessage> {
    @Override
    protected void bindContentView(View view, RichContentMessage content) {
        ((TextView) view).setText(content.getTitle() + "\n" + content.getContent());
    }

    @Override
    public String getContentSummary(RichContentMessage content) {
        return content.getTitle();
    }
}
