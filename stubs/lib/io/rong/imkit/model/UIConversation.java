// Stand-in for RongCloud IMKit's UIConversation: a conversation list row (latest message, unread count, how unread shows).
package io.rong.imkit.model;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public class UIConversation {
    public enum UnreadRemindType { REMIND_ONLY, REMIND_WITH_COUNTING }

    private final Message latestMessage;
    private final int unreadCount;
    private UnreadRemindType unreadType = UnreadRemindType.REMIND_WITH_COUNTING;

    public UIConversation(Message latestMessage, int unreadCount) {
        this.latestMessage = latestMessage;
        this.unreadCount = unreadCount;
    }

    public Conversation.ConversationType getConversationType() {
        return latestMessage.getConversationType();
    }

    public String getConversationTargetId() {
        return latestMessage.getTargetId();
    }

    /** The other user's cached name in a private chat, else the target id. */
    public String getUIConversationTitle() {
        UserInfo user = getConversationType() == Conversation.ConversationType.PRIVATE
                ? RongIM.getInstance().getUserInfo(getConversationTargetId()) : null;
        return user != null ? user.getName() : getConversationTargetId();
    }

    public MessageContent getMessageContent() {
        return latestMessage.getContent();
    }

    public int getUnReadMessageCount() {
        return unreadCount;
    }

    public UnreadRemindType getUnReadType() {
        return unreadType;
    }

    public void setUnreadType(UnreadRemindType unreadType) {
        this.unreadType = unreadType;
    }
}
