// Stand-in for RongCloud IMKit's ConversationFragment: a conversation's messages (ListView "rc_list", rows drawn by
// the registered item providers) above the input bar (RongExtension); taps go to the conversation behaviour listener,
// and links it leaves (in text or rich messages) are opened.
package io.rong.imkit.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConversationFragment extends Fragment implements RongIM.MessageObserver {
    private static final Pattern LINK = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://\\S+");
    private Conversation.ConversationType conversationType;
    private String targetId;
    private BaseAdapter adapter;
    private RongExtension extension;

    /** rong://<package>/conversation/<type>?targetId=<id> */
    public void setUri(Uri uri) {
        conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
        targetId = uri.getQueryParameter("targetId");
    }

    /** Joins the room of a non-private conversation and marks the conversation read. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RongIM.getInstance().addObserver(this);
        // IMKit's fragment joins a chat room only for chat-room conversations; this stub posts the
        // join for every type but PRIVATE.
        if (conversationType != Conversation.ConversationType.PRIVATE) {
            RongIM.getInstance().call("POST", "/chatrooms/" + Uri.encode(targetId) + "/join", null, null);
        }
        markRead();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(getActivity());
        list.setTag("rc_list");
        list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        adapter = new MessageAdapter(RongIM.getInstance().getMessages(conversationType, targetId));
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        extension = new RongExtension(this, conversationType, targetId);
        root.addView(extension);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RongIM.getInstance().removeObserver(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (extension != null) extension.onActivityPluginResult(requestCode, resultCode, data);
    }

    /** A message from someone else arrived in this conversation (it is already in the list's data). */
    public void onEventMainThread(Event.OnReceiveMessageEvent event) {
        if (adapter != null) adapter.notifyDataSetChanged();
        markRead();
    }

    @Override
    public void onMessage(Message message, boolean received) {
        if (message.getConversationType() != conversationType || !message.getTargetId().equals(targetId)) return;
        if (received) {
            onEventMainThread(new Event.OnReceiveMessageEvent(message));
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void markRead() {
        RongIM.getInstance().call("POST", "/conversations/" + conversationType.name().toLowerCase(Locale.US)
                + "/" + Uri.encode(targetId) + "/read", null, null);
    }

    private void onContentClick(View view, Message message) {
        RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
        // IMKit reports a link only when its span is tapped; here a tap anywhere on a text message
        // that contains a URL counts as a tap on its first link, and onMessageClick is then not
        // called.
        Matcher link = LINK.matcher(message.getContent() instanceof TextMessage ? ((TextMessage) message.getContent()).getContent() : "");
        String url = null;
        if (!link.find()) {
            // a rich message not taken by the listener opens its link
            if ((listener == null || !listener.onMessageClick(getActivity(), view, message)) && message.getContent() instanceof RichContentMessage) {
                url = ((RichContentMessage) message.getContent()).getUrl();
            }
        } else if (listener == null || !listener.onMessageLinkClick(getActivity(), link.group())) {
            url = link.group();
        }
        if (url == null || url.isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            // nothing opens that link
        }
    }

    private class MessageAdapter extends BaseAdapter {
        private final List<Message> messages;

        MessageAdapter(List<Message> messages) {
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Message getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getActivity();
            Message message = messages.get(position);
            UIMessage uiMessage = UIMessage.obtain(message);
            uiMessage.setUserInfo(RongIM.getInstance().getUserInfo(message.getSenderUserId()));
            IContainerItemProvider.MessageProvider provider = RongIM.getInstance().getMessageProvider(message.getContent().getClass());
            // Rows are never recycled: each call builds a new view and ignores convertView.
            View row = provider.newView(context, parent);
            provider.bindView(row, position, message.getContent(), uiMessage);
            View content = row.findViewWithTag("rc_content");
            content.setOnClickListener(v -> onContentClick(v, message));
            content.setOnLongClickListener(v -> listener() != null && listener().onMessageLongClick(context, v, message));
            View portrait = row.findViewWithTag("rc_portrait");
            portrait.setOnClickListener(v -> {
                if (listener() != null) listener().onUserPortraitClick(context, conversationType, uiMessage.getUserInfo());
            });
            portrait.setOnLongClickListener(v -> listener() != null
                    && listener().onUserPortraitLongClick(context, conversationType, uiMessage.getUserInfo()));
            return row;
        }

        private RongIM.ConversationBehaviorListener listener() {
            return RongIM.getConversationBehaviorListener();
        }
    }
}
