/*
 * Draws text messages through the parent text item provider. For messages in the game
 * conversation, it first replaces the sender's user info with a name and icon taken from the
 * shared GameConst.gameConversationInfo JSON. A message is in that conversation when its target id
 * starts with the stored "target_id". JSON errors are ignored, so the message is always drawn,
 * falling back to its existing sender info.
 */
package cn.belbelor.spyx.message.provider;

import android.net.Uri;
import android.view.View;

import cn.belbelor.spyx.GameConst;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import org.json.JSONException;

@ProviderTag(messageContent = TextMessage.class, showSummaryWithName = true)
public class GameTextMessageProvider extends TextMessageItemProvider {

    @Override
    public void bindView(View v, int position, TextMessage content, UIMessage message) {
        if (message != null) {
            try {
                String targetId = "";
                if (GameConst.gameConversationInfo != null && GameConst.gameConversationInfo.has("target_id")) {
                    targetId = GameConst.gameConversationInfo.getString("target_id");
                }
                // The override needs a stored target id to exist. An empty one means no message is
                // treated as a game message.
                if (targetId.length() > 0 && message.getTargetId().startsWith(targetId)) {
                    // For example, sender "u7" reads the keys "u7_name" and "u7_icon".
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
                    // If either value is missing or empty, nothing is overridden.
                    if (name.length() > 0 && icon.length() > 0) {
                        UserInfo gameUserInfo = new UserInfo(message.getSenderUserId(), name, Uri.parse(icon));
                        message.setUserInfo(gameUserInfo);
                    }
                }
            } catch (JSONException e) {

            }
        }
        // Called after the override so that the parent renders with the replaced user info.
        super.bindView(v, position, content, message);
    }
}
