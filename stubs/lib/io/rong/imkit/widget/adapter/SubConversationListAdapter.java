// Stand-in for RongCloud IMKit's SubConversationListAdapter: conversation rows (portrait "rc_portrait", title
// "rc_title", latest message "rc_content", unread "rc_unread": the count, "●" when remind-only, hidden when none).
package io.rong.imkit.widget.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SubConversationListAdapter extends BaseAdapter {
    protected final Context mContext;
    private List<UIConversation> conversations = new ArrayList<>();

    public SubConversationListAdapter(Context context) {
        mContext = context;
    }

    public void setConversations(List<UIConversation> conversations) {
        this.conversations = conversations;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public UIConversation getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(mContext, position, parent);
        bindView(view, position, getItem(position));
        return view;
    }

    /**
     * The row is built in code with tagged views here; the library's adapter inflates a layout
     * resource and finds its views by id.
     */
    protected View newView(Context context, int position, ViewGroup group) {
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        LinearLayout row = new LinearLayout(context);
        AsyncImageView portrait = new AsyncImageView(context);
        portrait.setTag("rc_portrait");
        row.addView(portrait, new LinearLayout.LayoutParams(size, size));
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        for (String tag : new String[]{"rc_title", "rc_content"}) {
            TextView text = new TextView(context);
            text.setTag(tag);
            column.addView(text);
        }
        row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView unread = new TextView(context);
        unread.setTag("rc_unread");
        row.addView(unread);
        return row;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void bindView(View v, int position, UIConversation data) {
        UserInfo user = RongIM.getInstance().getUserInfo(data.getConversationTargetId());
        Uri portrait = user != null ? user.getPortraitUri() : null;
        ((AsyncImageView) v.findViewWithTag("rc_portrait")).setResource(portrait != null ? portrait.toString() : null, 0);
        ((TextView) v.findViewWithTag("rc_title")).setText(data.getUIConversationTitle());
        IContainerItemProvider.MessageProvider provider = RongIM.getInstance().getMessageProvider(data.getMessageContent().getClass());
        ((TextView) v.findViewWithTag("rc_content")).setText(provider.getContentSummary(data.getMessageContent()));
        TextView unread = (TextView) v.findViewWithTag("rc_unread");
        int count = data.getUnReadMessageCount();
        unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        unread.setText(data.getUnReadType() == UIConversation.UnreadRemindType.REMIND_ONLY ? "●" : String.valueOf(count));
    }
}
