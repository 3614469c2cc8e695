// Stand-in for RongCloud IMKit's TextMessageItemProvider: draws a text message.
package io.rong.imkit.widget.provider;

import android.view.View;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.message.TextMessage;

@ProviderTag(messageContent = TextMessage.class)
public class TextMessageItemProvider extends IContainerItemProvider.MessageProvider<TextMessage> {
    @Override
    protected void bindContentView(View view, TextMessage content) {
        ((TextView) view).setText(content.getContent());
    }

    @Override
    public String getContentSummary(TextMessage content) {
        return content.getContent();
    }
}
