/*
 * Draws voice messages through the parent voice item provider. Before binding, it checks whether
 * the message's target id starts with the "target_id" stored in the shared
 * GameConst.gameConversationInfo JSON. If it does, the sender's name and icon are looked up under
 * keys derived from the sender id, and when both are found they replace the message's user info. A
 * JSONException skips the override but not the rendering.
 */
package cn.belbelor.spyx.message.provider;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import cn.belbelor.spyx.GameConst;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.VoiceMessageItemProvider;
import io.rong.imlib.model.UserInfo;
import io.rong.message.VoiceMessage;

import org.json.JSONException;

@ProviderTag(messageContent = VoiceMessage.class, showSummaryWithName = true)
public class GameVoiceMessageProvider extends VoiceMessageItemProvider {
    /**
     * The Context is passed unchanged to the parent provider, which needs it.
     */
    public GameVoiceMessageProvider(Context context) {
        super(context);
    }

    @Override
    public void bindView(View view, int position, VoiceMessage content, UIMessage message) {
        if (message != null) {
            try {
                String targetId = "";
                if (GameConst.gameConversationInfo != null && GameConst.gameConversationInfo.has("target_id")) {
                    targetId = GameConst.gameConversationInfo.getString("target_id");
                }
                // A prefix test: stored "room1" matches "room1" and "room12" alike. If no target
                // id is stored, no voice message is overridden.
                if (targetId.length() > 0 && message.getTargetId().startsWith(targetId)) {
                    // Sender "u7" reads the keys "u7_name" and "u7_icon".
                    String nameKey = String.format("%s_name", message.getSenderUserId());
                    String name = "";
                    if (GameConst.gameConversationInfo != null && GameConst.gameConversationInfo.has(nameKey)) {
                        name = GameConst.gameConversationInfo.getString(nameKey);
                    }
                    String iconKey = String.format("%s_icon", message.getSenderUserId());
                    String icon = "";
                    if (GameConst.gameConversationInfo != null && GameConst.gameConversationInfo.has(iconKey)) {
                        icon = GameConst.gameConversationInfo.getString(iconKey);
                    }
                    // A UserInfo is created only when both strings are non-empty. The icon string
                    // is parsed as a URI without further checks.
                    if (name.length() > 0 && icon.length() > 0) {
                        UserInfo gameUserInfo = new UserInfo(message.getSenderUserId(), name, Uri.parse(icon));
                        message.setUserInfo(gameUserInfo);
                    }
                }
            } catch (JSONException e) {

            }
        }
        // Reached with or without an override. Because it comes last, the parent always sees the
        // final user info.
        super.bindView(view, position, content, message);
    }
}
