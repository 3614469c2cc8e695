/*
 * Holds the friend list of the signed-in user. openDB fills it from the stored JSON keyed by the
 * login id, and getAllUserInfo replaces it from the server on a worker thread and stores the new
 * JSON under the same key. Both paths go through toFriends, so the list is swapped whole as an
 * unmodifiable list and readers on any thread get a complete snapshot. init has to run before
 * openDB or getAllUserInfo, since the store is reached through its context.
 */
package cn.belbelor.spyx;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.belbelor.spyx.db.Friend;
import cn.belbelor.spyx.server.SealAction;
import cn.belbelor.spyx.server.network.http.HttpException;
import cn.belbelor.spyx.server.response.GetUserInfoByIdResponse;
import cn.belbelor.spyx.server.response.UserRelationshipResponse;
import cn.belbelor.spyx.server.utils.RongGenerate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The signed-in user's friends: fetched from the app server, kept in memory and stored per user
 * in the preferences "friends" (as the server's JSON), so that they are at hand after a restart.
 */
public class SealUserInfoManager {

    private static final String TAG = "SealUserInfoManager";
    private static final SealUserInfoManager INSTANCE = new SealUserInfoManager();
    private static final Gson GSON = new Gson();

    private Context context;
    /**
     * volatile because the worker thread of getAllUserInfo writes it while other threads read it.
     */
    private volatile List<Friend> friends = Collections.emptyList();

    public static SealUserInfoManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        // Clears any list left from an earlier user.
        friends = Collections.emptyList();
    }

    /** Loads the stored friends of the user now signed in ({@code loginid}). */
    public void openDB() {
        String json = store().getString(loginId(), null);
        // No stored entry for this id gives null, which toFriends turns into an empty list.
        List<UserRelationshipResponse.ResultEntity> stored = json == null ? null
                : GSON.<List<UserRelationshipResponse.ResultEntity>>fromJson(json,
                        new TypeToken<List<UserRelationshipResponse.ResultEntity>>() { }.getType());
        friends = toFriends(stored);
    }

    /** Fetches the friends from the app server on a background thread and stores them. */
    public void getAllUserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserRelationshipResponse response = new SealAction(context).getAllUserRelationship();
                    // Only code 200 in the body replaces the list and the store; any other code
                    // leaves both as they were, and an HTTP error is only logged.
                    if (response.getCode() == 200) {
                        friends = toFriends(response.getResult());
                        // The id is read when the answer arrives, so the entry goes to whoever is
                        // signed in at that moment.
                        store().edit().putString(loginId(), GSON.toJson(response.getResult())).apply();
                    }
                } catch (HttpException e) {
                    Log.e(TAG, "friends not fetched", e);
                }
            }
        }).start();
    }

    public List<Friend> getFriends() {
        return friends;
    }

    public Friend getFriendByID(String id) {
        for (Friend friend : friends) {
            // Linear search; a null or unknown id gives null.
            if (friend.getUserId().equals(id)) return friend;
        }
        return null;
    }

    public String getPortraitUri(UserInfo userInfo) {
        return portraitOrDefault(userInfo.getPortraitUri(), userInfo.getName(), userInfo.getUserId());
    }

    public String getPortraitUri(Friend friend) {
        return portraitOrDefault(friend.getPortraitUri(), friend.getName(), friend.getUserId());
    }

    private static String portraitOrDefault(Uri uri, String name, String id) {
        // A null or empty portrait yields the file URI of a drawn default avatar, which is null if
        // that file could not be written.
        return uri == null || TextUtils.isEmpty(uri.toString()) ? RongGenerate.generateDefaultAvatar(name, id) : uri.toString();
    }

    private static List<Friend> toFriends(List<UserRelationshipResponse.ResultEntity> entities) {
        List<Friend> list = new ArrayList<>();
        if (entities != null) {
            for (UserRelationshipResponse.ResultEntity entity : entities) {
                GetUserInfoByIdResponse.ResultEntity user = entity.getUser();
                list.add(new Friend(user.getId(), user.getNickname(),
                        Uri.parse(user.getPortraitUri() == null ? "" : user.getPortraitUri()), entity.getDisplayName()));
            }
        }
        return Collections.unmodifiableList(list);
    }

    private SharedPreferences store() {
        return context.getSharedPreferences("friends", Context.MODE_PRIVATE);
    }

    private String loginId() {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("loginid", "");
    }
}
