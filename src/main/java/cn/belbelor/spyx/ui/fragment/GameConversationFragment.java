/*
 * Shows a RongIM conversation styled for the game. onCreate registers game text, voice and image
 * message templates and the game input provider, and makes this fragment the global conversation
 * behavior listener. onDestroy puts back the standard templates, the standard input provider and
 * the app context listener. The fragment's view is transparent, and received messages are passed
 * to an optional listener.
 */
package cn.belbelor.spyx.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.belbelor.spyx.SealAppContext;
import cn.belbelor.spyx.message.provider.GameImageMessageProvider;
import cn.belbelor.spyx.message.provider.GameTextMessageProvider;
import cn.belbelor.spyx.message.provider.GameVoiceMessageProvider;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.model.Event;
import io.rong.imkit.widget.provider.ImageMessageItemProvider;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imkit.widget.provider.VoiceMessageItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RichContentMessage;

/**
 * 游戏专用会话
 */
public class GameConversationFragment extends ConversationFragment implements RongIM.ConversationBehaviorListener {

    /**
     * May stay null, in which case received messages are not forwarded.
     */
    private ReceiveMessageListener msgListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is global to RongIM, so these templates apply to every conversation until
        // onDestroy restores the defaults.
        RongIM.registerMessageTemplate(new GameTextMessageProvider());
        RongIM.registerMessageTemplate(new GameVoiceMessageProvider(getActivity()));
        RongIM.registerMessageTemplate(new GameImageMessageProvider());

        SealAppContext.getInstance().setGameInputProvider();
        RongIM.setConversationBehaviorListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, other conversations would keep rendering with the game templates after
        // this fragment is gone.
        RongIM.registerMessageTemplate(new TextMessageItemProvider());
        RongIM.registerMessageTemplate(new VoiceMessageItemProvider(getActivity()));
        RongIM.registerMessageTemplate(new ImageMessageItemProvider());

        SealAppContext.getInstance().setInputProvider();
        // Returns behavior callbacks to the app context, since onCreate made this fragment the
        // listener.
        RongIM.setConversationBehaviorListener(SealAppContext.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    @Override
    public boolean onMessageClick(Context context, View view, Message message) {
        if (message != null && message.getContent() instanceof RichContentMessage) {
            RichContentMessage richContentMessage = (RichContentMessage) message.getContent();
            String url = richContentMessage.getUrl();
            if (url != null && url.startsWith("spyx://")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onMessageLinkClick(Context context, String link) {
        return false;
    }

    @Override
    public boolean onMessageLongClick(Context context, View view, Message message) {
        return false;
    }

    @Override
    public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
        // Returning true for both portrait click and long click consumes them.
        return true;
    }

    @Override
    public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
        return true;
    }

    @Override
    public void onEventMainThread(Event.OnReceiveMessageEvent event) {
        // Super runs first so the base fragment still handles the message, and the listener gets
        // only an extra notification.
        super.onEventMainThread(event);
        Message message = event.getMessage();
        if (message != null && msgListener != null) {
            msgListener.onReceiveMessage(message);
        }
    }

    public void setMessageListener(ReceiveMessageListener listener) {
        msgListener = listener;
    }

    public interface ReceiveMessageListener {
        void onReceiveMessage(Message message);
    }
}
