/*
 * Joins the chat library to the app: one instance, made by init from the Application, is
 * registered as both the conversation-click listener and the connection-status listener. Clicking
 * an invitation message stores the room code and brings up the home screen, while being signed in
 * on another device sends the user to the login screen in a fresh task. The two input-provider
 * methods swap the chat input bar between the game module and the stock one.
 */
package cn.belbelor.spyx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.belbelor.spyx.message.module.GameExtensionModule;
import cn.belbelor.spyx.ui.activity.GameLoginActivity;
import cn.belbelor.spyx.ui.activity.MainActivity;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.RichContentMessage;

import java.util.ArrayList;
import java.util.List;

/** App-wide chat behaviour: invitation links, the game input bar and being signed in elsewhere. */
public class SealAppContext implements RongIM.ConversationBehaviorListener, RongIMClient.ConnectionStatusListener {

    /**
     * Replaced on every init call; null until the first.
     */
    private static SealAppContext instance;

    private final Context mContext;
    private final List<Activity> activities = new ArrayList<>();

    private SealAppContext(Context context) {
        mContext = context;
    }

    /**
     * Called from App.onCreate after RongIM.init; each call makes a new instance and registers it
     * with the library as both listeners.
     */
    public static void init(Context context) {
        instance = new SealAppContext(context);
        RongIM.setConversationBehaviorListener(instance);
        RongIM.setConnectionStatusListener(instance);
    }

    public static SealAppContext getInstance() {
        return instance;
    }

    public void pushActivity(Activity activity) {
        activities.add(activity);
    }

    /** The input bar of game chats: {@link GameExtensionModule} in place of the default module. */
    public void setGameInputProvider() {
        swapExtensionModule(new GameExtensionModule());
    }

    /** The stock input bar again. */
    public void setInputProvider() {
        swapExtensionModule(new DefaultExtensionModule());
    }

    /**
     * Unregisters each registered module that is a DefaultExtensionModule, then registers the
     * given one; modules of other types stay registered.
     */
    private void swapExtensionModule(IExtensionModule module) {
        RongExtensionManager manager = RongExtensionManager.getInstance();
        for (IExtensionModule old : manager.getExtensionModules()) {
            if (old instanceof DefaultExtensionModule) {
                manager.unregisterExtensionModule(old);
            }
        }
        manager.registerExtensionModule(module);
    }

    @Override
    public void onChanged(ConnectionStatus connectionStatus) {
        // Only this status is handled, and all others are ignored. The extra tells the login
        // screen why it opened, and the flags clear the task so the screens of the signed-out
        // session are gone. NEW_TASK is also needed to start an activity from a non-activity
        // context.
        if (connectionStatus == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
            Intent intent = new Intent(mContext, GameLoginActivity.class);
            intent.putExtra("kickedByOtherClient", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }
    }

    /** A game invitation (spyx://game?code=C) stores the code for the home screen, which joins that room. */
    @Override
    public boolean onMessageClick(Context context, View view, Message message) {
        // Only rich-content messages whose URL begins with the game scheme are taken; any other
        // click returns false so the library handles it as usual.
        if (message.getContent() instanceof RichContentMessage) {
            String url = ((RichContentMessage) message.getContent()).getUrl();
            if (url != null && url.startsWith("spyx://game")) {
                String code = Uri.parse(url).getQueryParameter("code");
                // commit writes synchronously, so the code is stored before the home screen starts
                // and reads it; a URL without a code parameter passes null.
                context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("room_code", code).commit();
                Intent intent = new Intent(context, MainActivity.class);
                // CLEAR_TOP finishes the screens above an existing home screen in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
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
        return false;
    }

    @Override
    public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
        return false;
    }
}
