/*
 * Shows one game's script details and lets the user join that game's room. onCreate parses the
 * "game_info" extra into gameInfo, takes the id of its nested "play" object and requests that
 * play's info. The reply's "play" object becomes scriptInfo, which reloadScriptInfo writes into
 * the header and hands to ScriptDetailFragment. Tapping the join button opens a confirm dialog;
 * confirming looks up the room by gameInfo's "code", using the saved "gameToken" as a bearer
 * token, and opens GameRoomActivity only when the room is still waiting and has a free seat.
 */
package cn.belbelor.spyx.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.network.http.AsyncHttpClient;
import cn.belbelor.spyx.server.network.http.JsonHttpResponseHandler;
import cn.belbelor.spyx.server.utils.NToast;
import cn.belbelor.spyx.server.widget.LoadDialog;
import cn.belbelor.spyx.ui.fragment.ScriptDetailFragment;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Game passed in by the caller as a JSON string; it supplies "players_count" and the room
     * "code".
     */
    private JSONObject gameInfo;
    /**
     * Play details from the server; null until the info request succeeds, and still null if the
     * reply has no "play".
     */
    private JSONObject scriptInfo;

    private Button joinButton;
    private ScriptDetailFragment scriptDetailFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_detail);

        setHeadVisibility(View.GONE);

        // The header first shows a fixed label and is replaced with the script title once the
        // server reply arrives.
        TextView titleLabel = (TextView)findViewById(R.id.title_label);
        titleLabel.setText("剧本详情");

        // initViews must run before loadScriptDetail, because the response handler calls into
        // scriptDetailFragment.
        this.initViews();

        try {
            // If parsing fails, the empty catch below is reached before loadScriptDetail, so no
            // request is sent and gameInfo is never used later by reloadScriptInfo.
            String gameInfoString = getIntent().getStringExtra("game_info");
            gameInfo = new JSONObject(gameInfoString);
            JSONObject playInfo = null;
            if (gameInfo != null && gameInfo.has("play")) {
                playInfo = gameInfo.getJSONObject("play");
            }

            // A missing "play" or "id" leaves playId at 0, and the request still goes out for play
            // 0.
            int playId = 0;
            if (playInfo != null && playInfo.has("id")) {
                playId = playInfo.getInt("id");
            }
            this.loadScriptDetail(playId);

        } catch (JSONException e) {

        }
    }

    private void initViews() {
        this.scriptDetailFragment = new ScriptDetailFragment();
        // The fragment is placed in the R.id.script_detail container; commit is asynchronous, so
        // it is attached on a later main-thread pass.
        getSupportFragmentManager().beginTransaction().add(R.id.script_detail, this.scriptDetailFragment).commit();
        getSupportFragmentManager().beginTransaction().show(this.scriptDetailFragment);

        this.joinButton = (Button)this.findViewById(R.id.join_button);
        this.joinButton.setOnClickListener(this);
    }

    /**
     * Shows the loading dialog and GETs the play info; for example, playId 12 requests
     * ".../api/plays/12/info". Both callbacks dismiss the dialog before doing anything else.
     */
    private void loadScriptDetail(int playId) {
        LoadDialog.show(mContext);

        String url = String.format("%s/api/plays/%d/info", "http://api.playhost.example", playId);
        AsyncHttpClient.getInstance().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                LoadDialog.dismiss(mContext);

                // Handle resulting parsed JSON response here
                try {
                    JSONObject playInfo = null;
                    if (response != null && response.has("play")) {
                        playInfo = response.getJSONObject("play");
                    }

                    // A reply without "play" stores null here, and reloadScriptInfo then passes
                    // null to the fragment.
                    scriptInfo = playInfo;

                    reloadScriptInfo();
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LoadDialog.dismiss(mContext);

                // On failure the fragment is left unchanged. The toast reuses the
                // ac_new_friend_list_no_data string.
                NToast.shortToast(mContext, R.string.ac_new_friend_list_no_data);
            }
        });
    }

    /**
     * Copies the script title into the header and adds a derived "player_size_text" field to
     * scriptInfo before passing it on, so the fragment sees that field. Example: players_count 3
     * in gameInfo and size 8 in scriptInfo give "3/8 人"; a missing key counts as 0.
     */
    private void reloadScriptInfo() {
        if (this.scriptInfo != null) {
            try {
                TextView titleLabel = (TextView) findViewById(R.id.title_label);
                String gameTitle = this.scriptInfo.has("title") ? this.scriptInfo.getString("title") : "";
                titleLabel.setText(gameTitle);

                int playersCount = this.gameInfo.has("players_count") ? this.gameInfo.getInt("players_count") : 0;
                int playerSize = this.scriptInfo.has("size") ? this.scriptInfo.getInt("size") : 0;
                this.scriptInfo.put("player_size_text", String.format("%d/%d 人", playersCount, playerSize));
            } catch (JSONException je) {

            }
        }

        // Runs even when scriptInfo is null, so the fragment always receives whatever the last
        // request produced.
        this.scriptDetailFragment.setScriptInfo(this.scriptInfo);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.join_button) {
            this.ShowJoinGameDialog();
        }
    }

    /**
     * The script name falls back to "" while scriptInfo is still null, for example if the button
     * is tapped before the info request finishes.
     */
    public void ShowJoinGameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("加入房间");
        String alertMessage = "";
        try {

            String scriptName = this.scriptInfo != null && this.scriptInfo.has("title") ? this.scriptInfo.getString("title") : "";
            alertMessage = String.format("您真的要加入 %s 的游戏房间吗？", scriptName);
            builder.setMessage(alertMessage);
        } catch (JSONException je) {
        }

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Confirm reads the room code from gameInfo, not scriptInfo. An empty code makes
        // JoinGameRoomWithCode do nothing, and the dialog is dismissed either way.
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String code = "";
                try {
                    code = gameInfo != null && gameInfo.has("code") ? gameInfo.getString("code") : "";

                    JoinGameRoomWithCode(code);
                } catch (JSONException je) {

                }

                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * A null or empty code returns without any request. The lookup sends the code as a query
     * parameter and the "gameToken" saved by the login screen as a bearer token, or "" if none is
     * saved.
     */
    public void JoinGameRoomWithCode(String joinCode) {
        if (joinCode != null && joinCode.length() > 0) {
            LoadDialog.show(mContext);

            String url = String.format("%s/api/games/info_by_code?code=%s", "https://api.playhost.example", joinCode);
            SharedPreferences sp = getSharedPreferences("config", Context.MODE_PRIVATE);
            // The header is added on the shared instance returned by getInstance(), not on a
            // per-request object.
            AsyncHttpClient.getInstance().addHeader("Authorization", String.format("Bearer %s", sp.getString("gameToken", "")));
            AsyncHttpClient.getInstance().get(url, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    LoadDialog.dismiss(mContext);

                    try {
                        JSONObject gameRoomInfo = null;
                        if (response != null && response.has("game")) {
                            gameRoomInfo = response.getJSONObject("game");
                        }

                        // A missing "game" or "state" counts as "waiting", so such replies go on
                        // to the emptiness check below.
                        String roomState = "waiting";
                        if (gameRoomInfo != null && gameRoomInfo.has("state")) {
                            roomState = gameRoomInfo.getString("state");
                        }

                        if (roomState.equalsIgnoreCase("waiting")) {

                            // A null or empty game object means the code matched no room, which is
                            // reported as a code error.
                            if (gameRoomInfo != null && gameRoomInfo.length() > 0) {

                                JSONObject playInfo = null;
                                if (gameRoomInfo.has("play")) {
                                    playInfo = gameRoomInfo.getJSONObject("play");
                                }

                                JSONArray userArray = null;
                                if (gameRoomInfo.has("players")) {
                                    userArray = gameRoomInfo.getJSONArray("players");
                                }

                                int currentMemberCount = 0;
                                if (userArray != null) {
                                    currentMemberCount = userArray.length();
                                }

                                int limitCount = 0;
                                if (playInfo != null && playInfo.has("size")) {
                                    limitCount = playInfo.getInt("size");
                                }

                                // Seat check: 5 players in a play of size 6 lets the user in,
                                // while 6 of 6 shows game_room_full. A missing "size" gives a
                                // limit of 0, so that room always counts as full.
                                if (currentMemberCount < limitCount) {
                                    Intent intent = new Intent(mContext, GameRoomActivity.class);
                                    // GameRoomActivity receives the whole game object as a JSON
                                    // string under "room_info".
                                    intent.putExtra("room_info", gameRoomInfo.toString());

                                    startActivity(intent);
                                } else {
                                    NToast.shortToast(mContext, R.string.game_room_full);
                                }
                            } else {
                                NToast.shortToast(mContext, R.string.game_code_error);
                            }
                        } else {
                            // Any state other than "waiting" (case-insensitive) is reported with
                            // game_has_start_error.
                            NToast.shortToast(mContext, R.string.game_has_start_error);
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    LoadDialog.dismiss(mContext);

                    // Every failure, whatever its status, is shown as a code error.
                    NToast.shortToast(mContext, R.string.game_code_error);
                }
            });
        }
    }

}
