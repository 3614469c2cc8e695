/*
 * Searches users by nickname, then lets the user open a result's detail screen or send that user a
 * friend invitation. Requests go through the base activity's request, doInBackground and
 * onSuccess/onFailure cycle, keyed by SEARCH_NICKNAME or ADD_FRIEND. The values the background
 * call needs (nSearchName, mFriendId, addFriendMessage) are stored in fields before request is
 * called. A LoadDialog is shown before each request and dismissed in the callbacks. The inner
 * adapter shows searchResult, which a successful search replaces.
 */
package cn.belbelor.spyx.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.SealAppContext;
import cn.belbelor.spyx.SealUserInfoManager;
import cn.belbelor.spyx.db.Friend;
import cn.belbelor.spyx.server.network.http.HttpException;
import cn.belbelor.spyx.server.response.FriendInvitationResponse;
import cn.belbelor.spyx.server.response.GetUserInfosResponse;
import cn.belbelor.spyx.server.utils.CommonUtils;
import cn.belbelor.spyx.server.utils.NToast;
import cn.belbelor.spyx.server.widget.DialogWithYesOrNoUtils;
import cn.belbelor.spyx.server.widget.LoadDialog;
import cn.belbelor.spyx.server.widget.SelectableRoundedImageView;

import io.rong.imageloader.core.ImageLoader;
import io.rong.imlib.model.UserInfo;

import java.util.List;

public class GameSearchFriendActivity extends BaseActivity {


    /**
     * 搜索到的好友 List
     */
    private List<GetUserInfosResponse.ResultEntity> searchResult;
    /**
     * 搜索 EdiText
     */
    private EditText mEtSearch;

    /**
     * Reads searchResult directly, so notifyDataSetChanged after a new search result is enough to
     * redraw the list.
     */
    private GameSearchFriendAdapter searchAdapter;

    /**
     * 搜索 展示 ListView
     */
    private ListView searchList;

    /**
     * 搜索的的 昵称
     */
    private String nSearchName;

    /**
     * Text sent with the invitation. When the dialog text is empty it becomes "我是" followed by the
     * nickname saved in the "config" preferences.
     */
    private String addFriendMessage;
    /**
     * 搜索到的好友Id
     */

    private String mFriendId;
    /**
     * Set as a side effect of isFriendOrSelf and passed to UserDetailActivity. After a lookup for
     * someone who is not a local friend, it is null.
     */
    private Friend mFriend;
    /**
     * This code is passed as the "type" extra when opening UserDetailActivity. Codes 10 and 11
     * route doInBackground and both callbacks.
     */
    private static final int CLICK_CONVERSATION_USER_PORTRAIT = 1;
    private static final int SEARCH_NICKNAME = 10;
    private static final int ADD_FRIEND = 11;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_search_friend);
        setTitle(R.string.search_friend);
        mEtSearch = (EditText) findViewById(R.id.search_edit);

        mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the IME search action is handled. With empty text the action is still
                // consumed but no request starts.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (v.getText() != null && v.getText().length() > 0) {
                        nSearchName = v.getText().toString();
                        hideSoftKeyboard();
                        LoadDialog.show(mContext);
                        // nSearchName must be assigned before this call, because doInBackground
                        // reads the field rather than a parameter.
                        request(SEARCH_NICKNAME, true);
                    }
                    return true;
                }

                return false;
            }
        });

        searchList = (ListView) findViewById(R.id.search_friend_list);
        searchAdapter = new GameSearchFriendAdapter();
        searchList.setAdapter(searchAdapter);

        searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter's getItem indexes searchResult, so the position maps directly to an
                // entry of the last successful search.
                GetUserInfosResponse.ResultEntity userInfos = (GetUserInfosResponse.ResultEntity) parent.getAdapter().getItem(position);
                if (userInfos != null) {
                    mFriendId = userInfos.getId();

                    // isFriendOrSelf also fills mFriend, which is why the intent below can use it.
                    // The self case and existing friends both go to the detail screen instead of
                    // the invite dialog.
                    if (isFriendOrSelf(mFriendId)) {
                        Intent intent = new Intent(mContext, UserDetailActivity.class);
                        intent.putExtra("friend", mFriend);
                        intent.putExtra("type", CLICK_CONVERSATION_USER_PORTRAIT);
                        startActivity(intent);
                        SealAppContext.getInstance().pushActivity(GameSearchFriendActivity.this);

                    } else {
                        // Only executeEditEvent does anything. The other two callbacks are left
                        // empty.
                        DialogWithYesOrNoUtils.getInstance().showEditDialog(mContext, getString(R.string.add_text), getString(R.string.add_friend), new DialogWithYesOrNoUtils.DialogCallBack() {

                            @Override
                            public void executeEvent() {

                            }

                            @Override
                            public void executeEditEvent(String editText) {

                                // The network check comes first, so with no connection neither the
                                // message nor the request is touched.
                                if (!CommonUtils.isNetworkConnected(mContext)) {
                                    NToast.shortToast(mContext, R.string.network_not_available);
                                    return;
                                }

                                addFriendMessage = editText;
                                if (TextUtils.isEmpty(addFriendMessage)) {
                                    SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
                                    addFriendMessage = "我是" + sharedPreferences.getString("loginnickname", "");
                                }
                                // mFriendId was taken from the tapped entry. An empty id shows a
                                // toast instead of sending a request.
                                if (!TextUtils.isEmpty(mFriendId)) {
                                    LoadDialog.show(mContext);
                                    request(ADD_FRIEND);
                                } else {
                                    NToast.shortToast(mContext, "id is null");
                                }


                            }

                            @Override
                            public void updatePassword(String oldPassword, String newPassword) {

                            }
                        });
                    }
                }
            }
        });


    }

    @Override
    public Object doInBackground(int requestCode, String id) throws HttpException {

        // Codes other than the two handled here fall through to the base class.
        switch (requestCode) {
            case SEARCH_NICKNAME:
                return action.getUserInfoFromNickname(nSearchName);
            case ADD_FRIEND:
                return action.sendFriendInvitation(mFriendId, addFriendMessage);

        }
        return super.doInBackground(requestCode, id);
    }


    @Override
    public void onSuccess(int requestCode, Object result) {

        // The dialog is dismissed whatever the answer; a null result skips every branch.
        LoadDialog.dismiss(mContext);
        if (result != null) {
            switch (requestCode) {

                case SEARCH_NICKNAME:
                    GetUserInfosResponse usersResponses = (GetUserInfosResponse) result;
                    // A search result with a code other than 200 leaves the previous list.
                    if (usersResponses.getCode() == 200) {
                        // The whole list is replaced with the new result, not merged with earlier
                        // searches.
                        searchResult = usersResponses.getResult();
                        searchAdapter.notifyDataSetChanged();
                    }
                    break;

                case ADD_FRIEND:
                    FriendInvitationResponse response = (FriendInvitationResponse) result;

                    if (response.getCode() == 200) {

                        NToast.shortToast(mContext, getString(R.string.request_success));

                    } else {
                        // Any non-200 code is shown with its value.
                        NToast.shortToast(mContext, "请求失败 错误码:" + response.getCode());
                    }


                    break;

            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {

        // Each case dismisses the LoadDialog itself. For ADD_FRIEND, every failure state shows the
        // same "already friends" toast.
        switch (requestCode) {
            case SEARCH_NICKNAME:
                // HTTP_ERROR and NETWORK_ERROR are handed to the base class; any other failure is
                // reported as the user not existing.
                if (state == HTTP_ERROR || state == NETWORK_ERROR) {
                    super.onFailure(requestCode, state, result);

                } else {
                    NToast.shortToast(mContext, "用户不存在");
                }
                LoadDialog.dismiss(mContext);
                break;

            case ADD_FRIEND:
                NToast.shortToast(mContext, "你们已经是好友");
                LoadDialog.dismiss(mContext);
                break;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Selecting any menu item hides the keyboard and closes the screen.
        hideSoftKeyboard();
        finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * 隐藏软键盘
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding is attempted only when the input method is active and a view has focus with a
        // window token. Without one of these, the call is skipped.
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Compares the id with the "loginid" saved in the "config" preferences. A match builds a
     * Friend from the saved id, nickname and portrait. Otherwise the id is looked up in
     * SealUserInfoManager's friends, and true means either case matched.
     */
    private boolean isFriendOrSelf(String id) {
        SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        String loginId = sharedPreferences.getString("loginid", "");
        if (loginId != null) {
            if (loginId.equals(id)) {

                mFriend = new Friend(sharedPreferences.getString("loginid", ""),
                        sharedPreferences.getString("loginnickname", ""),
                        Uri.parse(sharedPreferences.getString("loginPortrait", "")));
                return true;
            }
            // mFriend is overwritten with the lookup result, which may be null, so the previous
            // value is never kept.
            mFriend = SealUserInfoManager.getInstance().getFriendByID(id);
            if (mFriend != null) return true;
        }
        return false;
    }

    public class GameSearchFriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return searchResult != null ? searchResult.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // The list view only asks for positions below getCount, which is 0 while searchResult
            // is still null.
            return searchResult.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position. Click handling reads the entry through getItem instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_game_search_friend, null);
                holder.searchImage = (SelectableRoundedImageView) convertView.findViewById(R.id.search_header);
                holder.searchName = (TextView) convertView.findViewById(R.id.search_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GetUserInfosResponse.ResultEntity entity = (GetUserInfosResponse.ResultEntity) getItem(position);
            if (entity != null) {
                // A UserInfo is built so that SealUserInfoManager can resolve the portrait URI to
                // display for this entry.
                UserInfo userInfo = new UserInfo(entity.getId(), entity.getNickname(), Uri.parse(entity.getPortraitUri()));
                String portraitUri = SealUserInfoManager.getInstance().getPortraitUri(userInfo);
                ImageLoader.getInstance().displayImage(portraitUri, holder.searchImage, App.getOptions());
                holder.searchName.setText(entity.getNickname());
            }
            return convertView;
        }

        class ViewHolder {
            /**
             * 头像
             */
            public SelectableRoundedImageView searchImage;
            /**
             * 显示的名字
             */
            public TextView searchName;
        }
    }
}
