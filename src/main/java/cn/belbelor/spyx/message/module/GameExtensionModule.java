/*
 * Extends the IM kit's default extension module so that the chat input panel gets an image plugin
 * in every conversation and a file plugin only in private conversations. The lifecycle, message
 * and emoticon overrides only delegate to the parent, so their behaviour is unchanged.
 */
package cn.belbelor.spyx.message.module;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.RongExtension;
import io.rong.imkit.emoticon.IEmoticonTab;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imkit.widget.provider.FilePlugin;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class GameExtensionModule extends DefaultExtensionModule {
    @Override
    public void onInit(String appKey) {
        super.onInit(appKey);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
    }

    @Override
    public void onConnect(String token) {
        super.onConnect(token);
    }

    @Override
    public void onAttachedToExtension(RongExtension extension) {
        super.onAttachedToExtension(extension);
    }

    @Override
    public void onDetachedFromExtension() {
        super.onDetachedFromExtension();
    }

    @Override
    public void onReceivedMessage(Message message) {
        super.onReceivedMessage(message);
    }

    @Override
    public List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType) {
        // Each call builds a fresh list instead of extending the parent's, so only the plugins
        // added here are returned, in the order image then file.
        List<IPluginModule> moduleList = new ArrayList<>();
        //将需要使用的plugin添加到moduleList中
        moduleList.add(new ImagePlugin());
        // Any other conversation type, such as a group, gets only the image plugin.
        if (conversationType == Conversation.ConversationType.PRIVATE) {
            moduleList.add(new FilePlugin());
        }
        return moduleList;
    }

    @Override
    public List<IEmoticonTab> getEmoticonTabs() {
        return super.getEmoticonTabs();
    }
}
