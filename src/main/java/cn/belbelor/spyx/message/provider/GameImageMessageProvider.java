/*
 * Draws image messages with the parent image item provider. Before that, for messages that belong
 * to the game conversation, it swaps the sender's user info for a name and icon read from the
 * shared GameConst.gameConversationInfo JSON. A message belongs to that conversation when its
 * target id starts with the stored "target_id". Lookup keys are built from the sender id. A
 * JSONException is swallowed, and the default rendering still runs.
 */
package cn.belbelor.spyx.message.provider;

import android.net.Uri;
import android.view.View;

import cn.belbelor.spyx.GameConst;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;

import org.json.JSONException;

@ProviderTag(messageContent = ImageMessage.class, showSummaryWithName = true)
public class GameImageMessageProvider extends ImageMessageItemProvider {
    @Override
    public void bindView(View view, int position, ImageMessage content, UIMessage message) {
        if (message != null) {
            try {
                String targetId = "";
                if (GameConst.gameConversationInfo != null && GameConst.gameConversationInfo.has("target_id")) {
                    targetId = GameConst.gameConversationInfo.getString("target_id");
                }
                // This is a prefix match, so a stored "room1" also matches a conversation
                // "room12". When no target id is stored, the string stays empty and the override
                // is skipped.
                if (targetId.length() > 0 && message.getTargetId().startsWith(targetId)) {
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
                    // Both values must be non-empty. A sender with a stored name but no icon keeps
                    // whatever user info the message already had.
                    if (name.length() > 0 && icon.length() > 0) {
                        UserInfo gameUserInfo = new UserInfo(message.getSenderUserId(), name, Uri.parse(icon));
                        message.setUserInfo(gameUserInfo);
                    }
                }
            } catch (JSONException e) {

            }
        }
        // This runs on every path. Because it runs last, any user info set above is already on the
        // message when the parent binds the view.
        super.bindView(view, position, content, message);
    }
}
