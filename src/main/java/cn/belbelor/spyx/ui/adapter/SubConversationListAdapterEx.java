/*
 * Adapts the IM kit's sub-conversation list so discussion-group rows show only a reminder mark.
 * Row creation and all other rows are left to the base adapter.
 */
package cn.belbelor.spyx.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.SubConversationListAdapter;
import io.rong.imlib.model.Conversation;

public class SubConversationListAdapterEx extends SubConversationListAdapter {
    public SubConversationListAdapterEx(Context context) {
        super(context);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup group) {
        return super.newView(context, position, group);
    }

    @Override
    protected void bindView(View v, int position, UIConversation data) {
        // discussion groups only show a remind dot instead of an unread count
        if (data.getConversationType().equals(Conversation.ConversationType.DISCUSSION))
            data.setUnreadType(UIConversation.UnreadRemindType.REMIND_ONLY);
        // The remind type must be set before the base binding so the row is drawn with it. Other
        // conversation types keep the unread type they already have.
        super.bindView(v, position, data);
    }
}
