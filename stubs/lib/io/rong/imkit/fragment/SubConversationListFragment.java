// Stand-in for RongCloud IMKit's SubConversationListFragment: the user's conversations (ListView "rc_list")
// from the chat service, reloaded on resume and on every new message; a tap opens the conversation.
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.adapter.SubConversationListAdapter;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;

public class SubConversationListFragment extends Fragment implements RongIM.MessageObserver {
    private SubConversationListAdapter adapter;

    public void setAdapter(SubConversationListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RongIM.getInstance().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (adapter == null) adapter = new SubConversationListAdapter(getActivity());
        ListView list = new ListView(getActivity());
        list.setTag("rc_list");
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            UIConversation conversation = adapter.getItem(position);
            RongIM.getInstance().startConversation(getActivity(), conversation.getConversationType(),
                    conversation.getConversationTargetId(), conversation.getUIConversationTitle());
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RongIM.getInstance().removeObserver(this);
    }

    @Override
    public void onMessage(Message message, boolean received) {
        reload();
    }

    private void reload() {
        // Rows come from a GET of /conversations through RongIM.call here; the library's fragment
        // reads the conversation list through the client's local store instead.
        RongIM.getInstance().call("GET", "/conversations", null, new RongIMClient.ResultCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                List<UIConversation> rows = new ArrayList<>();
                for (JsonElement e : result.getAsJsonArray("conversations")) {
                    JsonObject row = e.getAsJsonObject();
                    Message latest = RongIM.getInstance().decode(row.getAsJsonObject("latestMessage"));
                    if (latest.getContent() != null) rows.add(new UIConversation(latest, row.get("unreadCount").getAsInt()));
                }
                adapter.setConversations(rows);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });
    }
}
