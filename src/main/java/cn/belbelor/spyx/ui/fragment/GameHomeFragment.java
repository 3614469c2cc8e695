/*
 * Runs the game lobby screen: it shows the stored player profile, fills an image banner from
 * server settings, and sends each lobby button to a game screen after server checks. Each
 * game-starting button first runs CheckCurrentChannel, which asks the server for the user's
 * unfinished game and runs the button's callback only when there is none. Creating a game or
 * starting a ranked quick game then goes through loadSettingData, which caches settings in the
 * shared static GameConst.settingObj. A code typed on the keypad dialog, one fetched by quick
 * match or one left in preferences as room_code all end in JoinGameRoomWithCode, which opens the
 * room only if it is waiting and not full. Game requests send the token saved under gameToken as a
 * bearer header and show a spinner; the settings fetch sets no header of its own and shows no
 * spinner.
 */
package cn.belbelor.spyx.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.network.http.AsyncHttpClient;
import cn.belbelor.spyx.server.network.http.JsonHttpResponseHandler;
import cn.belbelor.spyx.server.utils.NToast;
import cn.belbelor.spyx.server.widget.LoadDialog;
import cn.belbelor.spyx.ui.activity.GameCreateActivity;
import cn.belbelor.spyx.ui.activity.GameRoomActivity;
import cn.belbelor.spyx.ui.activity.GameScriptActivity;
import cn.belbelor.spyx.ui.activity.GameWebActivity;
import cn.belbelor.spyx.ui.activity.GuideActivity;

import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the lobby; initView registers this fragment as the click listener of each lobby button,
 * and onClick dispatches on the view id.
 */
public class GameHomeFragment extends Fragment implements View.OnClickListener {

    private ImageView userIconImage;
    private TextView userNameText;
    private TextView userLevelText;

    private ImageButton playerGuideButton;
    private ImageButton dayUpButton;
    private ImageButton visitorButton;
    private ImageButton taskButton;
    private ImageButton rankButton;
    private ImageButton emailButton;

    private ImageButton fastGameButton1;
    private ImageButton fastGameButton2;
    private ImageButton fastGameButton3;
    private ImageButton createGameButton;
    private ImageButton joinGameButton;

    /**
     * Shows the cover images from the settings' module_tops array; its positions match that
     * array's indices because loadSettingData adds one entry per element, even when cover_url is
     * missing.
     */
    private Banner imageBanner;

    /**
     * The join-by-code dialog being tracked; ShowJoinGameDialog replaces it, and because the
     * dialog is not cancelable, the close and OK buttons dismiss it through this field.
     */
    private AlertDialog gameCodeDlg;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view  = inflater.inflate(R.layout.fragment_game_home, container, false);
        // Views must be bound before the profile and banner are filled. Settings are fetched with
        // reload true, so the banner is refreshed each time the view is created, even when
        // settings are already cached.
        initView(view);
        reloadUserInfo();
        loadSettingData(true, null);
        // With no listener, this only acts when the server reports an unfinished game (a prompt to
        // return) or a room code is saved in preferences (an automatic join); otherwise it does
        // nothing.
        CheckCurrentChannel(null);
        return view;
    }

    private void initView(View view) {
        userIconImage = (ImageView) view.findViewById(R.id.user_icon);
        userNameText = (TextView) view.findViewById(R.id.user_name);
        userLevelText = (TextView) view.findViewById(R.id.user_level);

        playerGuideButton = (ImageButton) view.findViewById(R.id.player_guide);
        playerGuideButton.setOnClickListener(this);
        dayUpButton = (ImageButton) view.findViewById(R.id.dayup_button);
        dayUpButton.setOnClickListener(this);
        visitorButton = (ImageButton) view.findViewById(R.id.visitor_button);
        visitorButton.setOnClickListener(this);
        taskButton = (ImageButton) view.findViewById(R.id.task_button);
        taskButton.setOnClickListener(this);
        rankButton = (ImageButton) view.findViewById(R.id.rank_button);
        rankButton.setOnClickListener(this);
        emailButton = (ImageButton) view.findViewById(R.id.email_button);
        emailButton.setOnClickListener(this);

        fastGameButton1 = (ImageButton) view.findViewById(R.id.fast_game_1);
        fastGameButton1.setOnClickListener(this);
        fastGameButton2 = (ImageButton) view.findViewById(R.id.fast_game_2);
        fastGameButton2.setOnClickListener(this);
        fastGameButton3 = (ImageButton) view.findViewById(R.id.fast_game_3);
        fastGameButton3.setOnClickListener(this);
        createGameButton = (ImageButton) view.findViewById(R.id.create_game);
        createGameButton.setOnClickListener(this);
        joinGameButton = (ImageButton) view.findViewById(R.id.join_game);
        joinGameButton.setOnClickListener(this);

        imageBanner = (Banner) view.findViewById(R.id.image_banner);
        // The banner library supplies only a path object; its toString goes to the app-wide image
        // loader singleton, so the paths must be the URL strings built in loadSettingData.
        imageBanner.setImageLoader(new ImageLoader() {
            @Override
            public void displayImage(Context context, Object path, ImageView imageView) {
                io.rong.imageloader.core.ImageLoader.getInstance().displayImage(path.toString(), imageView);
            }
        });
        imageBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // Reads the live setting cache when clicked, so a click after a settings reload
                // resolves against the new module_tops; a position past its end or an entry
                // without a link does nothing.
                try {
                    JSONArray jsonArray = null;
                    if (GameConst.settingObj != null && GameConst.settingObj.has("module_tops")) {
                        jsonArray = GameConst.settingObj.getJSONArray("module_tops");
                    }
                    JSONObject jsonObject = null;
                    if (jsonArray != null && position < jsonArray.length()) {
                        jsonObject = jsonArray.getJSONObject(position);
                    }
                    String title = (jsonObject != null && jsonObject.has("title")) ? jsonObject.getString("title") : "";
                    String link = (jsonObject != null && jsonObject.has("link")) ? jsonObject.getString("link") : "";
                    // Only entries with a non-empty link open the web screen; the title defaults
                    // to empty.
                    if (link != null && link.length() > 0) {
                        Intent intent = new Intent(getActivity(), GameWebActivity.class);
                        intent.putExtra("link", link);
                        intent.putExtra("title", title);
                        getActivity().startActivity(intent);
                    }
                } catch (JSONException e) {}
            }
        });
    }

    /**
     * Fills the header from the config preferences; missing values show as an empty name, an empty
     * portrait path and "Lv. 0".
     */
    private void reloadUserInfo() {
        //user info
        SharedPreferences preferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        String name = preferences.getString("loginnickname", "");
        userNameText.setText(name);
        String portrait = preferences.getString("loginPortrait", "");
        io.rong.imageloader.core.ImageLoader.getInstance().displayImage(portrait, userIconImage, App.getOptions());
        int level = preferences.getInt("gameLevel", 0);
        userLevelText.setText(String.format("Lv. %d", level));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.player_guide:
                // The guide opens only once settings are available; the cached object is reused
                // when present, and a failed fetch shows a toast without calling back.
                loadSettingData(false, new LoadGameSettingInterface() {
                    @Override
                    public void onLoaded(JSONObject settingInfo) {
                        if (settingInfo != null) {
                            Intent intent = new Intent(getActivity(), GuideActivity.class);
                            startActivity(intent);
                        }
                    }
                });
                break;
            case R.id.fast_game_1:
            case R.id.fast_game_2:
                // The two ranked quick-game buttons share this case; each button's tag holds its
                // rank as a number string. For example, a tag of "2" with a stored level of 3 is
                // stopped here with a toast, while rank 1 has no level gate.
                SharedPreferences preferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                int level = preferences.getInt("gameLevel", 0);
                final int rank = Integer.parseInt(view.getTag().toString());
                if (rank == 2 && level < 5) {
                    NToast.shortToast(getActivity(), "满5级才能进入，加油吧！");
                    return;
                }
                // The callback runs only when the server reports no unfinished game; it then waits
                // for settings before opening the script screen with the rank.
                CheckCurrentChannel(new CheckCurrentGameInterface() {
                    @Override
                    public void onResult(JSONObject gameInfo) {
                        if (gameInfo == null || gameInfo.length() == 0) {
                            loadSettingData(false, new LoadGameSettingInterface() {
                                @Override
                                public void onLoaded(JSONObject settingInfo) {
                                    if (settingInfo != null) {
                                        Intent intent = new Intent(getActivity(), GameScriptActivity.class);
                                        intent.putExtra("rank", rank);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                    }
                });
                break;
            // Matchmaking: after the unfinished-game check, asks the server for a game to join.
            case R.id.fast_game_3:
                CheckCurrentChannel(new CheckCurrentGameInterface() {
                    @Override
                    public void onResult(JSONObject gameInfo) {
                        if (gameInfo == null || gameInfo.length() == 0) {
                            FastGameChannel();
                        }
                    }
                });
                break;
            // These buttons only show a not-yet-available toast.
            case R.id.visitor_button:
            case R.id.task_button:
            case R.id.rank_button:
            case R.id.email_button:
            case R.id.dayup_button:
                NToast.shortToast(getActivity(), R.string.function_uncomplete);
                break;
            case R.id.create_game:
                CheckCurrentChannel(new CheckCurrentGameInterface() {
                    @Override
                    public void onResult(JSONObject gameInfo) {
                        if (gameInfo == null || gameInfo.length() == 0) {
                            loadSettingData(false, new LoadGameSettingInterface() {
                                @Override
                                public void onLoaded(JSONObject settingInfo) {
                                    if (settingInfo != null) {
                                        startActivity(new Intent(getActivity(), GameCreateActivity.class));
                                    }
                                }
                            });
                        }
                    }
                });
                break;
            case R.id.join_game:
                CheckCurrentChannel(new CheckCurrentGameInterface() {
                    @Override
                    public void onResult(JSONObject gameInfo) {
                        if (gameInfo == null || gameInfo.length() == 0) {
                            ShowJoinGameDialog();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Builds a keypad dialog that appends digits to a text field and joins the room with the typed
     * code on OK. Any dialog already showing is dismissed first, so gameCodeDlg refers to a single
     * dialog.
     */
    public void ShowJoinGameDialog() {
        if (gameCodeDlg != null && gameCodeDlg.isShowing())
            gameCodeDlg.dismiss();
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
        normalDialog.setCancelable(false);
        View view = View.inflate(getActivity(), R.layout.dialog_game_code, null);
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.dialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameCodeDlg != null && gameCodeDlg.isShowing())
                    gameCodeDlg.dismiss();
            }
        });
        final TextView roomCode = (TextView) view.findViewById(R.id.room_code);
        // The field starts empty, and each digit button appends its digit to the current text, so
        // pressing 4, 0, 7 yields "407"; no length limit is applied here.
        roomCode.setText("");
        Button code1 = (Button) view.findViewById(R.id.code_1);
        code1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                roomCode.setText(String.format("%s1", code));
            }
        });

        Button code2 = (Button) view.findViewById(R.id.code_2);
        code2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                roomCode.setText(String.format("%s2", code));
            }
        });

        Button code3 = (Button) view.findViewById(R.id.code_3);
        code3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                roomCode.setText(String.format("%s3", code));
            }
        });

        Button code4 = (Button) view.findViewById(R.id.code_4);
        code4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                roomCode.setText(String.format("%s4", code));
            }
        });

        Button code5 = (Button) view.findViewById(R.id.code_5);
        code5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                roomCode.setText(String.format("%s5", code));
            }
        });

        Button code6 = (Button) view.findViewById(R.id.code_6);
        code6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                roomCode.setText(String.format("%s6", code));
            }
        });

        Button code7 = (Button) view.findViewById(R.id.code_7);
        code7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                roomCode.setText(String.format("%s7", code));
            }
        });

        Button code8 = (Button) view.findViewById(R.id.code_8);
        code8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                roomCode.setText(String.format("%s8", code));
            }
        });

        Button code9 = (Button) view.findViewById(R.id.code_9);
        code9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                roomCode.setText(String.format("%s9", code));
            }
        });

        Button code0 = (Button) view.findViewById(R.id.code_0);
        code0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                roomCode.setText(String.format("%s0", code));
            }
        });

        Button clearCode = (Button) view.findViewById(R.id.code_clear);
        clearCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                roomCode.setText("");
            }
        });

        Button deleteCode = (Button) view.findViewById(R.id.code_delete);
        deleteCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = roomCode.getText().toString();
                // Removes the last character, so "407" becomes "40"; on empty text it stays empty
                // instead of calling substring with an end of -1.
                roomCode.setText(code.length() > 0 ? code.substring(0, code.length() - 1) : "");
            }
        });

        Button okButton = (Button) view.findViewById(R.id.dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the request starts; an empty code makes
                // JoinGameRoomWithCode do nothing, so OK on an empty field just closes the dialog.
                if (gameCodeDlg != null && gameCodeDlg.isShowing())
                    gameCodeDlg.dismiss();
                String code = roomCode.getText().toString();
                JoinGameRoomWithCode(code);
            }
        });
        // The custom view is set on the window after show(): AlertDialog installs its own layout
        // when first shown, and that layout would replace content set earlier.
        gameCodeDlg = normalDialog.create();
        gameCodeDlg.show();
        gameCodeDlg.getWindow().setContentView(view);
    }

    /**
     * Looks up a room by its code and opens it only if it can be joined. A null or empty code is
     * ignored and no request is made. The response's game object is passed on as a JSON string
     * under room_info.
     */
    public void JoinGameRoomWithCode(String code) {
        if (code != null && code.length() > 0) {
            LoadDialog.show(getActivity());
            String url = String.format("%s/api/games/info_by_code?code=%s", "https://game-server.example", code);
            // The token is read from preferences on each call and added to the shared client
            // before the request.
            AsyncHttpClient.getInstance().addHeader("Authorization", String.format("Bearer %s", getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("gameToken", "")));
            AsyncHttpClient.getInstance().get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    LoadDialog.dismiss(getActivity());
                    // Any JSONException below is swallowed, leaving the screen unchanged after the
                    // spinner closes.
                    try {
                        JSONObject gameObject = (response != null && response.has("game")) ? response.getJSONObject("game") : null;
                        // A missing state counts as waiting, so a reply without a game object
                        // reaches the empty-game branch and shows the code error.
                        String state = (gameObject != null && gameObject.has("state")) ? gameObject.getString("state") : "waiting";
                        if (state.equalsIgnoreCase("waiting")) {
                            if (gameObject != null && gameObject.length() > 0) {
                                JSONObject playObject = (gameObject != null && gameObject.has("play")) ? gameObject.getJSONObject("play") : null;
                                JSONArray usersArray = (gameObject != null && gameObject.has("players")) ? gameObject.getJSONArray("players") : null;
                                int userSize = usersArray != null ? usersArray.length() : 0;
                                // A room can be joined while it has fewer players than play.size:
                                // with a size of 6, four players open the room and six show the
                                // full toast. A missing size gives 0, so such a room always counts
                                // as full.
                                int roomSize = (playObject != null && playObject.has("size")) ? playObject.getInt("size") : 0;
                                if (userSize < roomSize) {
                                    Intent intent = new Intent(getActivity(), GameRoomActivity.class);
                                    intent.putExtra("room_info", gameObject.toString());
                                    startActivity(intent);
                                }
                                else {
                                    NToast.shortToast(getActivity(), R.string.game_room_full);
                                }
                            } else
                                NToast.shortToast(getActivity(), R.string.game_code_error);
                        }else{
                            NToast.shortToast(getActivity(), R.string.game_has_start_error);
                        }
                    } catch (JSONException e) { }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Any failed lookup, including an HTTP error, is reported as a bad code.
                    LoadDialog.dismiss(getActivity());
                    NToast.shortToast(getActivity(), R.string.game_code_error);
                }
            });
        }
    }

    /**
     * Asks the server for a quick game. When the reply has a non-empty code, it goes to
     * JoinGameRoomWithCode, which repeats the waiting and capacity checks and shows its own
     * spinner. No code means no game is available.
     */
    private void FastGameChannel() {
        LoadDialog.show(getActivity());
        String url = String.format("%s/api/games/quick", "http://game-server.example");
        AsyncHttpClient.getInstance().addHeader("Authorization", String.format("Bearer %s", getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("gameToken", "")));
        AsyncHttpClient.getInstance().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LoadDialog.dismiss(getActivity());
                try {
                    JSONObject gameObject = (response != null && response.has("game")) ? response.getJSONObject("game") : null;
                    String code = (gameObject != null && gameObject.has("code")) ? gameObject.getString("code") : "";
                    if (code != null && code.length() > 0) {
                        JoinGameRoomWithCode(code);
                    }
                    else {
                        NToast.shortToast(getActivity(), R.string.fast_no_game);
                    }
                } catch (JSONException e) { }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LoadDialog.dismiss(getActivity());
                NToast.shortToast(getActivity(), R.string.fast_game_error);
            }
        });
    }

    /**
     * Gate run before each game-starting action. On success it reads and deletes any code saved
     * under room_code. If the server reports an unfinished game, it asks whether to return to it;
     * else, if a saved code existed, it joins that room; else it calls the listener. The pending
     * action proceeds only in that last case; on failure the listener is not called.
     */
    private void CheckCurrentChannel(final CheckCurrentGameInterface listener) {
        LoadDialog.show(getActivity());
        String url = String.format("%s/api/users/current_game", "http://game-server.example");
        AsyncHttpClient.getInstance().addHeader("Authorization", String.format("Bearer %s", getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("gameToken", "")));
        AsyncHttpClient.getInstance().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LoadDialog.dismiss(getActivity());
                // The screen may have been left while the request ran.
                if (getActivity() == null) return;
                try {
                    final String roomCode = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getString("room_code", "");
                    // The saved code is removed before branching, so it is used at most once and
                    // is dropped when an unfinished game takes priority.
                    getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).edit().remove("room_code").commit();

                    final JSONObject gameObject = (response != null && response.has("game")) ? response.getJSONObject("game") : null;
                    // An empty game object counts as no game.
                    if (gameObject != null && gameObject.length() > 0) {
                        AlertDialog.Builder normalDialog = new AlertDialog.Builder(getActivity());
                        normalDialog.setTitle("返回房间");
                        normalDialog.setMessage("您当前有游戏房间尚未结束，是否返回？");
                        normalDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        });
                        normalDialog.setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.dismiss();
                                        // Returning passes the server's game object as room_info,
                                        // the same extra that JoinGameRoomWithCode uses.
                                        Intent intent = new Intent(getActivity(), GameRoomActivity.class);
                                        intent.putExtra("room_info", gameObject.toString());
                                        startActivity(intent);
                                    }
                                });
                        normalDialog.create().show();
                    }
                    else if (roomCode != null && roomCode.length() > 0) {
                        JoinGameRoomWithCode(roomCode);
                    }
                    else if (listener != null) {
                        // Only null is ever passed, so the callers' null-or-empty checks always
                        // succeed here.
                        listener.onResult(null);
                    }
                } catch (JSONException e) { }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LoadDialog.dismiss(getActivity());
                NToast.shortToast(getActivity(), R.string.game_info_error);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches settings when nothing is cached or reload is true; otherwise it hands the cached
     * GameConst.settingObj straight to the listener without a request. A fetch replaces the cache,
     * with null if the reply has no setting key, and rebuilds the banner.
     */
    private void loadSettingData(boolean reload, final LoadGameSettingInterface listener) {
        if (GameConst.settingObj == null || reload) {
            String url = String.format("%s/api/setting", "http://game-server.example");
            AsyncHttpClient.getInstance().get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        GameConst.settingObj = (response != null && response.has("setting")) ? response.getJSONObject("setting") : null;

                        //load images
                        JSONArray imgArray = null;
                        if (GameConst.settingObj != null && GameConst.settingObj.has("module_tops")) {
                            imgArray = GameConst.settingObj.getJSONArray("module_tops");
                        }
                        List<String> imgs = new ArrayList<>();
                        // One entry per module_tops element, with an empty string for a missing
                        // cover_url, keeps banner positions aligned with the array indices the
                        // click handler uses; a missing array gives an empty list.
                        for (int m = 0; imgArray != null && m < imgArray.length(); m++) {
                            JSONObject imgObject = imgArray.getJSONObject(m);
                            String cover_url = (imgObject != null && imgObject.has("cover_url")) ? imgObject.getString("cover_url") : "";
                            imgs.add(cover_url);
                        }
                        // The banner is restarted with the new list each time settings are
                        // fetched.
                        imageBanner.setImages(imgs);
                        imageBanner.start();
                    } catch (JSONException e) { }
                    // The listener runs even if parsing stopped partway, and receives the cache,
                    // which may be null; callers check for null.
                    if (listener != null) {
                        listener.onLoaded(GameConst.settingObj);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // On failure the cache is left unchanged and the listener is not called.
                    NToast.shortToast(getActivity(), R.string.game_setting_error);
                }
            });
        }
        else {
            if (listener != null) {
                listener.onLoaded(GameConst.settingObj);
            }
        }
    }

    /**
     * Callback for CheckCurrentChannel, invoked only when there is no unfinished game and no saved
     * room code.
     */
    public interface CheckCurrentGameInterface {
        void onResult(JSONObject gameInfo);
    }
    /**
     * Callback for loadSettingData, given the current settings object, which may be null.
     */
    public interface LoadGameSettingInterface {
        void onLoaded(JSONObject settingInfo);
    }
}
