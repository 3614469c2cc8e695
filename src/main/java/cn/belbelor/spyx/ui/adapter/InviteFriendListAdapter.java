/*
 * Lists friends as rows with a portrait, a name and an invite button, and sends the tapped friend
 * a rich-content game invitation as a private IM message. The host supplies rows through
 * updateListView and the game JSON through setGameInfo. The click handler reads gameInfo only when
 * tapped, so game info set after the list is shown still takes effect. Each row's button carries
 * its Friend as a tag, and the shared click code reads that tag to choose the recipient.
 */
package cn.belbelor.spyx.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.SealUserInfoManager;
import cn.belbelor.spyx.db.Friend;
import cn.belbelor.spyx.server.utils.NToast;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendListAdapter extends BaseAdapter {

    /**
     * Null until updateListView is first called, and getCount reports zero rows until then.
     */
    private List<Friend> list;
    private Context context;
    /**
     * Read for a "play" object and a "code" string; any missing key falls back to empty text or
     * zero.
     */
    private JSONObject gameInfo;

    public InviteFriendListAdapter(Context context) {
        this.context = context;
    }

    public void updateListView(List<Friend> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public void setGameInfo(JSONObject gameInfo) {
        this.gameInfo = gameInfo;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        if (list == null) {
            return null;
        }
        // A position past the end returns null instead of throwing.
        if (position >= list.size()) {
            return null;
        }
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Friend friend = list.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.invite_friend_item, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.invite = (Button) convertView.findViewById(R.id.invite);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Uses the display name only when the friend reports that one exists, and otherwise the
        // plain name.
        holder.name.setText(friend.isExitsDisplayName() ? friend.getDisplayName() : friend.getName());
        String uri = SealUserInfoManager.getInstance().getPortraitUri(friend);
        ImageLoader.getInstance().displayImage(uri, holder.icon, App.getOptions());
        // A new listener is attached on every bind. It reads the button's tag rather than the
        // captured friend, so a recycled row invites whoever it currently shows.
        holder.invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any JSONException, such as a "play" value that is not an object, abandons the
                // invite with no message sent and no toast.
                try {
                    Friend toFriend = (Friend) view.getTag();
                    JSONObject playJsonObject = (gameInfo != null && gameInfo.has("play")) ? gameInfo.getJSONObject("play") : null;
                    String cover = (playJsonObject != null && playJsonObject.has("cover_url")) ? playJsonObject.getString("cover_url") : "";
                    String title = (playJsonObject != null && playJsonObject.has("title")) ? playJsonObject.getString("title") : "";
                    String levelText = (playJsonObject != null && playJsonObject.has("level_text")) ? playJsonObject.getString("level_text") : "";
                    String typeText = (playJsonObject != null && playJsonObject.has("type_text")) ? playJsonObject.getString("type_text") : "";
                    // A size of 6 gives "6人本"; with no play object or no size it gives "0人本".
                    String sizeText = String.format("%d人本", playJsonObject != null && playJsonObject.has("size") ? playJsonObject.getInt("size") : 0);
                    String code = (gameInfo != null && gameInfo.has("code")) ? gameInfo.getString("code") : "";
                    // The second argument joins the room code, player count, type and level with
                    // spaces. The last argument is a game URI whose code parameter is the room
                    // code, so an empty code still yields a URI with an empty parameter.
                    RichContentMessage message = RichContentMessage.obtain(
                            title,
                            String.format("房间号：%s %s %s %s", code, sizeText, typeText, levelText),
                            cover,
                            String.format("spyx://game?code=%s", code)
                    );

                    // Addressed to the friend's user id in a private conversation.
                    Message msg = Message.obtain(toFriend.getUserId(), Conversation.ConversationType.PRIVATE, message);
                    // onSuccess and onError give feedback; onAttached does nothing.
                    RongIM.getInstance().sendMessage(msg, null, null, new IRongCallback.ISendMessageCallback() {
                        @Override
                        public void onSuccess(Message message) {
                            NToast.shortToast(context, "已成功发送邀请！");
                        }

                        @Override
                        public void onAttached(Message message) {

                        }

                        @Override
                        public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                            NToast.shortToast(context, "邀请发送失败！");
                        }
                    });

                } catch (JSONException e) {}
            }
        });

        // Set after the listener on each bind, so the tag always matches the friend bound in this
        // pass.
        holder.invite.setTag(friend);

        return convertView;
    }

    /**
     * Caches a row's children so that recycled rows skip the findViewById lookups.
     */
    static final class ViewHolder {
        ImageView icon;
        TextView name;
        Button invite;
    }
}
