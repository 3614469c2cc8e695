// Stand-in for RongCloud IMKit's VoiceMessageItemProvider: draws a voice message as its duration.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.rong.imkit.model.ProviderTag;
import io.rong.message.VoiceMessage;

@ProviderTag(messageContent = VoiceMessage.class)
public class VoiceMessageItemProvider extends IContainerItemProvider.MessageProvider<VoiceMessage> {
    public VoiceMessageItemProvider(Context context) {
    }

    @Override
    protected void bindContentView(View view, VoiceMessage content) {
        ((TextView) view).setText(content.getDuration() + "\"");
    }

    @Override
    public String getContentSummary(VoiceMessage content) {
        return "[语音]";
    }
}
