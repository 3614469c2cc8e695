// Stand-in for RongCloud IMKit's IContainerItemProvider: message item providers draw a message row
// (portrait tagged "rc_portrait", sender name tagged "rc_name", content tagged "rc_content").
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

public interface IContainerItemProvider {
    View newView(Context context, ViewGroup group);

    abstract class MessageProvider<T extends MessageContent> implements IContainerItemProvider {
        /**
         * Portrait, name and content share one row here; in the library a provider's view holds
         * only the message content, and the message list draws portrait and name around it.
         */
        @Override
        public View newView(Context context, ViewGroup group) {
            int size = (int) (40 * context.getResources().getDisplayMetrics().density);
            LinearLayout row = new LinearLayout(context);
            AsyncImageView portrait = new AsyncImageView(context);
            portrait.setTag("rc_portrait");
            row.addView(portrait, new LinearLayout.LayoutParams(size, size));
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(context);
            name.setTag("rc_name");
            column.addView(name);
            View content = newContentView(context);
            content.setTag("rc_content");
            column.addView(content);
            row.addView(column);
            return row;
        }

        /** Draws the sender (the message's user info, else its sender id) and the content. */
        public void bindView(View v, int position, T content, UIMessage message) {
            UserInfo user = message.getUserInfo();
            ((TextView) v.findViewWithTag("rc_name")).setText(user != null ? user.getName() : message.getSenderUserId());
            Uri portrait = user != null ? user.getPortraitUri() : null;
            ((AsyncImageView) v.findViewWithTag("rc_portrait")).setResource(portrait != null ? portrait.toString() : null, 0);
            bindContentView(v.findViewWithTag("rc_content"), content);
        }

        protected View newContentView(Context context) {
            return new TextView(context);
        }

        protected abstract void bindContentView(View view, T content);

        /** The line shown for this content in the conversation list. */
        public abstract String getContentSummary(T content);
    }
}
