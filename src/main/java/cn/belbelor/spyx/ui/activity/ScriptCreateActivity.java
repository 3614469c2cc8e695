/*
 * Shows a script's details and lets the user start a game from it. onCreate reads the script_id
 * extra, fetches the script from the plays API and passes the parsed object to an embedded
 * ScriptDetailFragment. Two segment controls choose the game type and whether it is public. The
 * create button posts these choices to the games API with a bearer token. The returned game code
 * is then looked up, and a game still in the waiting state opens GameRoomActivity. Each request
 * shows LoadDialog, which its response callbacks dismiss.
 */
package cn.belbelor.spyx.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.network.http.AsyncHttpClient;
import cn.belbelor.spyx.server.network.http.JsonHttpResponseHandler;
import cn.belbelor.spyx.server.network.http.RequestParams;
import cn.belbelor.spyx.server.utils.NToast;
import cn.belbelor.spyx.server.widget.LoadDialog;
import cn.belbelor.spyx.ui.fragment.ScriptDetailFragment;

import com.sevenheaven.segmentcontrol.SegmentControl;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptCreateActivity extends BaseActivity implements View.OnClickListener {

    private ScriptDetailFragment scriptDetailFragment;

    private SegmentControl gameModeSegment;
    private SegmentControl gameStyleSegment;
    private Button createButton;

    /**
     * Holds the play object from the last detail response, or null if the response had no play
     * key. reloadScriptInfo adds a player_size_text entry to it before handing it to the fragment.
     */
    private JSONObject scriptInfo;

    /**
     * These defaults match the initial selection of index 0, which the listeners below map to 1
     * for both values. Tapping create without touching the controls therefore sends type 1 and
     * is_public 1.
     */
    private int gameMode = 1;
    private int gameStyle = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_create);

        setHeadVisibility(View.GONE);
        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        titleLabel.setText("剧本详情");

        initViews();
        // A missing extra yields 0, and play 0 is still requested.
        int scriptId = getIntent().getIntExtra("script_id", 0);
        loadScriptDetail(scriptId);
    }

    private void initViews() {

        scriptDetailFragment = new ScriptDetailFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.script_detail, scriptDetailFragment).commit();
        getSupportFragmentManager().beginTransaction().show(scriptDetailFragment);

        gameModeSegment = (SegmentControl) findViewById(R.id.game_mode_segment);
        gameModeSegment.setSelectedIndex(0);
        gameModeSegment.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                // Index 0 sends type 1; any other index sends type 2.
                gameMode = index == 0 ? 1 : 2;
            }
        });

        gameStyleSegment = (SegmentControl) findViewById(R.id.game_style_segment);
        gameStyleSegment.setSelectedIndex(0);
        gameStyleSegment.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                // Index 0 means is_public 1 and any other index means 0, which differs from the
                // mode mapping above.
                gameStyle = index == 0 ? 1 : 0;
            }
        });

        createButton = (Button) findViewById(R.id.create_button);
        createButton.setOnClickListener(this);
    }

    private void loadScriptDetail(int scriptId) {

        LoadDialog.show(mContext);
        // With scriptId 42, the path becomes /api/plays/42/info.
        String request_url = String.format("%s/api/plays/%d/info", "http://api.example", scriptId);
        AsyncHttpClient.getInstance().get(request_url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                LoadDialog.dismiss(mContext);

                try {

                    // If the response has no play key, scriptInfo stays null. reloadScriptInfo
                    // then skips the title update but still hands null to the fragment.
                    scriptInfo = response != null &&
                            response.has("play") ? response.getJSONObject("play") : null;

                    reloadScriptInfo();

                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, R.string.ac_new_friend_list_no_data);
            }
        });
    }


    private void reloadScriptInfo() {

        if (scriptInfo != null) {

            try {

                TextView titleLabel = (TextView) findViewById(R.id.title_label);
                titleLabel.setText(scriptInfo.has("title") ? scriptInfo.getString("title") : "");

                String previewCountText = "";
                if (scriptInfo.has("players_count")) {

                    // For players_count 12 this gives 12人玩过. Without the key, the entry below is
                    // stored as an empty string.
                    previewCountText = String.format("%d人玩过",
                            scriptInfo.getInt("players_count"));
                }

                scriptInfo.put("player_size_text", previewCountText);

            } catch (JSONException e) {

            }
        }

        // Runs even when scriptInfo is null, so the fragment always receives the latest result.
        scriptDetailFragment.setScriptInfo(scriptInfo);

    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.create_button) {

            CreateGameWithConfig(gameMode, gameStyle);
        }
    }


    public void CreateGameWithConfig(int gameMode, int gameStyle) {

        LoadDialog.show(mContext);
        String request_url = String.format("%s/api/games/create", "http://api.example");

        RequestParams requestParams = new RequestParams();
        // All values are sent as decimal strings. play_id comes from the same script_id extra used
        // for the detail request and defaults to 0. actor_type and start_type are always 1.
        requestParams.put("play_id", String.format("%d", getIntent().getIntExtra("script_id", 0)));
        requestParams.put("type", String.format("%d", gameMode));
        requestParams.put("is_public", String.format("%d", gameStyle));
        requestParams.put("actor_type", String.format("%d", 1));
        requestParams.put("start_type", String.format("%d", 1));

        // The token is read from the private config preferences under gameToken. If none is
        // stored, the header becomes Bearer followed by an empty string.
        AsyncHttpClient.getInstance().addHeader("Authorization",
                String.format("Bearer %s", getSharedPreferences("config", MODE_PRIVATE).getString("gameToken", "")));
        AsyncHttpClient.getInstance().post(mContext, request_url, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {

                    JSONObject game = response != null &&
                            response.has("game") ? response.getJSONObject("game") : null;

                    String gameCode = game != null && game.has("code") ? game.getString("code") : "";

                    // On an empty code, the dialog is dismissed and an error is shown.
                    // JoinGameRoomWithCode is still called but returns at once. With a code, the
                    // dialog stays up and the lookup request takes it over.
                    if (gameCode.length() == 0) {
                        LoadDialog.dismiss(mContext);
                        NToast.shortToast(mContext, R.string.game_create_error);
                    }
                    JoinGameRoomWithCode(gameCode);

                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                LoadDialog.dismiss(mContext);
                NToast.shortToast(mContext, R.string.game_create_error);
            }
        });
    }

    public void JoinGameRoomWithCode(String gameCode) {

        // Null or empty codes do nothing, which is what lets the create callback call this
        // unconditionally.
        if (gameCode != null && gameCode.length() > 0) {

            LoadDialog.show(mContext);
            String request_url = String.format("%s/api/games/info_by_code?code=%s", "https://api.example", gameCode);

            AsyncHttpClient.getInstance().addHeader("Authorization",
                    String.format("Bearer %s", getSharedPreferences("config", MODE_PRIVATE).getString("gameToken", "")));
            AsyncHttpClient.getInstance().get(request_url, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    LoadDialog.dismiss(mContext);

                    try {

                        JSONObject game = response != null &&
                                response.has("game") ? response.getJSONObject("game") : null;

                        // A missing game or state counts as waiting. Such a response reaches the
                        // check below and shows the code error rather than the already-started
                        // error.
                        String gameState = game != null && game.has("state") ?
                                game.getString("state") : "waiting";

                        // Any other state, such as playing, means the room can no longer be
                        // joined.
                        if (gameState.equalsIgnoreCase("waiting")) {

                            if (game != null && game.length() > 0) {

                                Intent intent = new Intent(mContext, GameRoomActivity.class);
                                // Passes the whole game object as a JSON string for
                                // GameRoomActivity to parse.
                                intent.putExtra("room_info", game.toString());
                                startActivity(intent);

                            } else {

                                NToast.shortToast(mContext, R.string.game_code_error);
                            }

                        } else {

                            NToast.shortToast(mContext, R.string.game_has_start_error);
                        }

                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    LoadDialog.dismiss(mContext);
                    NToast.shortToast(mContext, R.string.game_code_error);
                }
            });
        }
    }
}
