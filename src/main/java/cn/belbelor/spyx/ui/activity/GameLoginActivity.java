/*
 * Signs the user in as a guest (device id with a random name) or with WeChat or QQ profile data,
 * then runs a chain of steps. A login request (FAST_LOGIN, WECHAT_LOGIN or QQ_LOGIN) is built in
 * doInBackground; when onSuccess sees code 200 it requests GET_TOKEN, connects RongIM with that
 * token, stores the returned user id and requests SYNC_USER_INFO. That user info is cached in
 * preferences and in RongIM, then posted by SyncGameUserInfo, whose JWT and user fields are
 * committed in goToMain before MainActivity opens. registerOpenId, connectResultId and loginToken
 * carry values from one step to the next, and onFailure shows a separate toast for each step.
 */
package cn.belbelor.spyx.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.SealUserInfoManager;
import cn.belbelor.spyx.server.network.http.AsyncHttpClient;
import cn.belbelor.spyx.server.network.http.HttpException;
import cn.belbelor.spyx.server.network.http.JsonHttpResponseHandler;
import cn.belbelor.spyx.server.network.http.RequestParams;
import cn.belbelor.spyx.server.response.GetTokenResponse;
import cn.belbelor.spyx.server.response.GetUserInfoByIdResponse;
import cn.belbelor.spyx.server.response.LoginResponse;
import cn.belbelor.spyx.server.utils.CommonUtils;
import cn.belbelor.spyx.server.utils.NToast;
import cn.belbelor.spyx.server.utils.RongGenerate;
import cn.belbelor.spyx.server.widget.LoadDialog;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "GameLoginActivity";

    /**
     * Request codes handed to request(); doInBackground, onSuccess and onFailure switch on them,
     * so the values must stay distinct.
     */
    private static final int FAST_LOGIN = 4;
    private static final int WECHAT_LOGIN = 5;
    private static final int QQ_LOGIN = 7;
    private static final int GET_TOKEN = 6;
    private static final int SYNC_USER_INFO = 9;

    private Button fastLoginButton;
    private Button wechatLoginButton;
    private Button qqLoginButton;
    /**
     * Id sent at login and reused by SyncGameUserInfo as the openid: ANDROID_ID for guests, the
     * WeChat openid, or the QQ uid.
     */
    private String registerOpenId;

    private SharedPreferences sp;
    /**
     * User id returned by RongIM.connect; it feeds SYNC_USER_INFO and the rongid form field.
     */
    private String connectResultId;
    private SharedPreferences.Editor editor;
    /**
     * Token from GET_TOKEN, written to preferences in goToMain.
     */
    private String loginToken;

    /**
     * Profile data from the share SDK callback, kept here so doInBackground can read it when the
     * login request runs.
     */
    private JSONObject wechatLoginObj;
    private JSONObject qqLoginObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_login);
        setHeadVisibility(View.GONE);

        // The "config" preferences are also read by GameDetailActivity, which takes "gameToken"
        // from them.
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        editor = sp.edit();

        initView();
    }

    private void initView() {
        boolean isQqAvailable = App.isQQAvailable(mContext);
        boolean isWeixinAvailable = App.isWeiXinAvailable(mContext);

        fastLoginButton = (Button)findViewById(R.id.fast_login);
        fastLoginButton.setOnClickListener(this);
        // Guest login is offered only when neither WeChat nor QQ is available; INVISIBLE still
        // keeps the button's layout space.
        fastLoginButton.setVisibility(isQqAvailable || isWeixinAvailable ? View.INVISIBLE : View.VISIBLE);

        wechatLoginButton = (Button)findViewById(R.id.wechat_login);
        wechatLoginButton.setOnClickListener(this);
        wechatLoginButton.setVisibility(isWeixinAvailable ? View.VISIBLE : View.INVISIBLE);

        qqLoginButton = (Button)findViewById(R.id.qq_login);
        qqLoginButton.setOnClickListener(this);
        qqLoginButton.setVisibility(isQqAvailable ? View.VISIBLE : View.INVISIBLE);

        // When started with "kickedByOtherClient", a dialog using the other_devices layout is
        // shown, and its ok view closes it.
        if (getIntent().getBooleanExtra("kickedByOtherClient", false)) {
            final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
            alertDialog.show();
            Window window = alertDialog.getWindow();
            window.setContentView(R.layout.other_devices);
            TextView textView = (TextView) window.findViewById(R.id.ok);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.cancel();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fast_login) {
            //游客登陆
            LoadDialog.show(mContext);

            request(FAST_LOGIN, true);
        } else if (id == R.id.wechat_login) {
            // Asks the share SDK for the WeChat profile; the login request starts only in
            // onComplete.
            UMShareAPI.get(mContext).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                    try {
                        wechatLoginObj = new JSONObject();

                        // A missing key becomes "". The name falls back from "name" to
                        // "screen_name", and the avatar from "iconurl" to "profile_image_url" and
                        // then to a default image URL.
                        wechatLoginObj.put("open_id", map.containsKey("openid") ? map.get("openid") : "");
                        wechatLoginObj.put("name", map.containsKey("name") ? map.get("name") : (map.containsKey("screen_name") ? map.get("screen_name") : ""));

                        String portraitUri = map.containsKey("iconurl") ? map.get("iconurl") : (map.containsKey("profile_image_url") ? map.get("profile_image_url") : "");

                        wechatLoginObj.put("icon_url", portraitUri != null && portraitUri.length() > 0 ? portraitUri : "http://files.playhost.example/image/avatar_default.png");

                        LoadDialog.show(mContext);

                        request(WECHAT_LOGIN, true);
                    } catch (JSONException jsonEx) { }

                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    NToast.shortToast(mContext, "微信信息获取失败！");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {

                }
            });
        } else if (id == R.id.qq_login) {
            UMShareAPI.get(mContext).getPlatformInfo(this, SHARE_MEDIA.QQ, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {

                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                    try {
                        qqLoginObj = new JSONObject();

                        // Same as the WeChat branch, except that "uid" is taken as the id instead
                        // of "openid".
                        qqLoginObj.put("uid", map.containsKey("uid") ? map.get("uid") : "");
                        qqLoginObj.put("name", map.containsKey("name") ? map.get("name") : (map.containsKey("screen_name") ? map.get("screen_name") : ""));

                        String portraitUri = map.containsKey("iconurl") ? map.get("iconurl") : (map.containsKey("profile_image_url") ? map.get("profile_image_url") : "");

                        qqLoginObj.put("icon_url", portraitUri != null && portraitUri.length() > 0 ? portraitUri : "http://files.playhost.example/image/avatar_default.png");

                        LoadDialog.show(mContext);

                        request(QQ_LOGIN, true);
                    } catch (JSONException jsonEx) { }

                }

                @Override
                public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                    NToast.shortToast(mContext, "QQ信息获取失败！");
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media, int i) {

                }
            });
        }
    }

    /**
     * Builds the blocking call for each request code and returns its response object for
     * onSuccess; an unknown code returns null.
     */
    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {
        switch (requestCode) {
            case FAST_LOGIN: {
                // A guest's identity is the device's ANDROID_ID, so repeat guest logins on one
                // device send the same id while the name is drawn anew each time.
                registerOpenId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                Random random = new Random();
                // nextInt(10000) gives 0..9999, so guest numbers run from 10000 to 19999; for
                // example, a draw of 4321 becomes "游客 14321".
                int userNameIndex = random.nextInt(10000) + 10000;
                return action.gameLogin(registerOpenId, String.format("游客 %d", userNameIndex), "http://files.playhost.example/image/avatar_default.png");
            }
            case WECHAT_LOGIN: {
                try {
                    registerOpenId = wechatLoginObj != null && wechatLoginObj.has("open_id") ? wechatLoginObj.getString("open_id") : "";
                    String wechatUserName = wechatLoginObj != null && wechatLoginObj.has("name") ? wechatLoginObj.getString("name") : "";
                    String wechatAvatarUrl = wechatLoginObj != null && wechatLoginObj.has("icon_url") ? wechatLoginObj.getString("icon_url") : "";
                    return action.gameLogin(registerOpenId, wechatUserName, wechatAvatarUrl);
                } catch (JSONException ex) { }
            }
            case QQ_LOGIN: {
                try {
                    registerOpenId = qqLoginObj != null && qqLoginObj.has("uid") ? qqLoginObj.getString("uid") : "";
                    String qqUserName = qqLoginObj != null && qqLoginObj.has("name") ? qqLoginObj.getString("name") : "";
                    String qqAvatarUrl = qqLoginObj != null && qqLoginObj.has("icon_url") ? qqLoginObj.getString("icon_url") : "";
                    return action.gameLogin(registerOpenId, qqUserName, qqAvatarUrl);
                } catch (JSONException ex) { }
            }
            case GET_TOKEN:
                return action.getToken();
            case SYNC_USER_INFO:
                // connectResultId is set in RongIM.connect's onSuccess, which issues this request.
                return action.getUserInfoById(connectResultId);
        }
        return null;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {

        if (result != null) {

            switch (requestCode) {
                case FAST_LOGIN:
                case WECHAT_LOGIN:
                case QQ_LOGIN:
                    LoginResponse loginResponse = (LoginResponse) result;
                    if (loginResponse.getCode() == 200) {
                        reGetToken();
                    } else {
                        LoadDialog.dismiss(mContext);
                        NToast.shortToast(mContext, R.string.login_api_fail);
                    }
                    break;

                case GET_TOKEN:
                    GetTokenResponse getTokenResponse = (GetTokenResponse) result;

                    if (getTokenResponse.getCode() == 200) {
                        loginToken = getTokenResponse.getResult().getToken();

                        if (!TextUtils.isEmpty(loginToken)) {

                            // The connect callbacks report errors through onFailure with
                            // GET_TOKEN, so connection problems show the token-failure toast.
                            RongIM.connect(loginToken, new RongIMClient.ConnectCallback() {
                                @Override
                                public void onTokenIncorrect() {
                                    Log.e(TAG, "reToken Incorrect");
                                    onFailure(GET_TOKEN, HTTP_ERROR, null);
                                }

                                @Override
                                public void onSuccess(String userId) {
                                    connectResultId = userId;
                                    // The user id is committed under "loginid" before the user
                                    // database is opened and user info is requested.
                                    editor.putString("loginid", userId);
                                    editor.commit();
                                    SealUserInfoManager.getInstance().openDB();

                                    request(SYNC_USER_INFO, true);
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                    onFailure(GET_TOKEN, HTTP_ERROR, null);
                                }

                            });
                        } else {
                            onFailure(requestCode, HTTP_ERROR, result);
                        }
                    } else {
                        onFailure(requestCode, HTTP_ERROR, result);
                    }
                    break;
                case SYNC_USER_INFO:
                    GetUserInfoByIdResponse userResponse = (GetUserInfoByIdResponse) result;
                    if (userResponse.getCode() == 200) {

                        // A missing portrait is replaced with a default avatar generated from the
                        // nickname and id before it is cached and sent.
                        if (TextUtils.isEmpty(userResponse.getResult().getPortraitUri()))
                            userResponse.getResult().setPortraitUri(RongGenerate.generateDefaultAvatar(userResponse.getResult().getNickname(), userResponse.getResult().getId()));
                        String nickname = userResponse.getResult().getNickname();
                        String avatar = userResponse.getResult().getPortraitUri();
                        editor.putString("loginnickname", nickname);
                        editor.putString("loginPortrait", avatar);
                        editor.commit();
                        // Updates RongIM's cached entry for this user with the new nickname and
                        // avatar.
                        RongIM.getInstance().refreshUserInfoCache(new UserInfo(connectResultId, nickname, Uri.parse(avatar)));

                        // The loading dialog stays up through this last step and is dismissed only
                        // in goToMain or in the sync failure handler.
                        SyncGameUserInfo(registerOpenId, nickname, avatar);
                    } else {
                        onFailure(requestCode, HTTP_ERROR, result);
                    }

                    // Runs whether or not the sync response code was 200.
                    SealUserInfoManager.getInstance().getAllUserInfo();
                    break;
            }
        }
    }


    /**
     * Uses the one-argument request overload, while the other calls pass true as well.
     */
    private void reGetToken() {
        request(GET_TOKEN);
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        if (!CommonUtils.isNetworkConnected(mContext)) {
            LoadDialog.dismiss(mContext);
            NToast.shortToast(mContext, getString(R.string.network_not_available));
            return;
        }
        switch (requestCode) {
            case FAST_LOGIN:
            case WECHAT_LOGIN:
            case QQ_LOGIN:
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, R.string.login_api_fail);
                break;
            case GET_TOKEN:
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, R.string.get_token_api_fail);
                break;
            case SYNC_USER_INFO:
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, R.string.sync_userinfo_api_fail);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Posts the profile and RongIM id as "wechat[...]" form fields for all three login types,
     * including guest and QQ. From the reply, the "jwt" is stored as "gameToken", and the user's
     * id and level are stored with 0 as their defaults. These edits are committed only in
     * goToMain.
     */
    public void SyncGameUserInfo(String openId, String name, String iconUrl) {

        String url = String.format("%s/api/users/wechat", "https://api.playhost.example");
        RequestParams params = new RequestParams();
        params.put("wechat[name]", name);
        params.put("wechat[openid]", openId);
        params.put("wechat[headimgurl]", iconUrl);
        params.put("wechat[rongid]", connectResultId);

        AsyncHttpClient.getInstance().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // A missing "jwt" is stored as "".
                    String token = response != null && response.has("jwt") ? response.getString("jwt") : "";

                    editor.putString("gameToken", token);

                    JSONObject user = null;
                    if (response != null && response.has("user")) {
                        user = response.getJSONObject("user");
                    }

                    int gameUserId = user != null && user.has("id") ? user.getInt("id") : 0;
                    editor.putInt("gameUserId", gameUserId);

                    int gameLevel = user != null && user.has("level") ? user.getInt("level") : 0;
                    editor.putInt("gameLevel", gameLevel);

                    goToMain();

                } catch (JSONException jsonEx) {
                    // A malformed reply is passed to the failure handler below, so the user sees
                    // the sync-failure toast.
                    onFailure(statusCode, headers, jsonEx, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, R.string.sync_userinfo_api_fail);
            }
        });

    }


    /**
     * Commits every pending editor change, including gameToken, gameUserId and gameLevel from
     * SyncGameUserInfo. It then opens MainActivity and calls finish so that Back does not return
     * to this screen.
     */
    private void goToMain() {
        editor.putString("loginToken", loginToken);

        editor.commit();

        LoadDialog.dismiss(mContext);

        NToast.shortToast(mContext, R.string.login_success);

        startActivity(new Intent(mContext, MainActivity.class));

        finish();
    }

    /**
     * Returns true when the app's ApplicationInfo carries FLAG_DEBUGGABLE; any exception gives
     * false.
     */
    public boolean isApkInDebug() {
        try {
            ApplicationInfo info = getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

}
