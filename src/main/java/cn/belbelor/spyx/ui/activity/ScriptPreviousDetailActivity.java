/*
 * Shows the full details of an upcoming script and how many users have reserved it. onCreate binds
 * the views, then fetches the script by its script_id extra. The success callback stores the play
 * object, and reloadScriptInfo writes its fields into labelled text views, the cover image, up to
 * ten actor cards and the reserve count. A failed request only dismisses the dialog and shows a
 * no-data toast.
 */
package cn.belbelor.spyx.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.network.http.AsyncHttpClient;
import cn.belbelor.spyx.server.network.http.JsonHttpResponseHandler;
import cn.belbelor.spyx.server.utils.NToast;
import cn.belbelor.spyx.server.widget.LoadDialog;

import io.rong.imageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptPreviousDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView scriptThumbImage;

    private TextView scriptNameText;
    private TextView scriptAuthorText;
    private TextView scriptPlayerSizeText;
    private TextView scriptTypeText;
    private TextView scriptDifficultyText;
    private TextView scriptPublishDateText;
    private TextView scriptDetailText;

    /**
     * Ten fixed actor card layouts in display order. Each card must contain child views tagged
     * name, sex, age and desc, which reloadScriptInfo looks up.
     */
    private LinearLayout[] scriptPlayers;
    private TextView previewCountText;

    private Button reserveButton;
    private Button shareButton;

    private JSONObject scriptInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_previous_detail);

        setHeadVisibility(View.GONE);
        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        titleLabel.setText("剧本详情");

        initViews();
        // Defaults to 0 when the extra is absent; that id is still requested.
        int scriptId = getIntent().getIntExtra("script_id", 0);
        loadScriptDetail(scriptId);
    }

    private void initViews() {

        scriptThumbImage = (ImageView) findViewById(R.id.thumb);
        scriptNameText = (TextView) findViewById(R.id.name);
        scriptAuthorText = (TextView) findViewById(R.id.author);
        scriptPlayerSizeText = (TextView) findViewById(R.id.player_size);
        scriptTypeText = (TextView) findViewById(R.id.type);
        scriptDifficultyText = (TextView) findViewById(R.id.difficuty);
        scriptPublishDateText = (TextView) findViewById(R.id.publish_date);
        scriptDetailText = (TextView) findViewById(R.id.script_detail);

        // The array size must match the number of card ids assigned below, because the fill loop
        // runs over its full length.
        scriptPlayers = new LinearLayout[10];
        scriptPlayers[0] = (LinearLayout) findViewById(R.id.player_1);
        scriptPlayers[1] = (LinearLayout) findViewById(R.id.player_2);
        scriptPlayers[2] = (LinearLayout) findViewById(R.id.player_3);
        scriptPlayers[3] = (LinearLayout) findViewById(R.id.player_4);
        scriptPlayers[4] = (LinearLayout) findViewById(R.id.player_5);
        scriptPlayers[5] = (LinearLayout) findViewById(R.id.player_6);
        scriptPlayers[6] = (LinearLayout) findViewById(R.id.player_7);
        scriptPlayers[7] = (LinearLayout) findViewById(R.id.player_8);
        scriptPlayers[8] = (LinearLayout) findViewById(R.id.player_9);
        scriptPlayers[9] = (LinearLayout) findViewById(R.id.player_10);

        previewCountText = (TextView) findViewById(R.id.preview_count);

        reserveButton = (Button) findViewById(R.id.reserve_button);
        reserveButton.setOnClickListener(this);
        shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
    }

    private void loadScriptDetail(int scriptId) {

        // Both callbacks below dismiss this dialog, on success and on failure.
        LoadDialog.show(mContext);
        String request_url = String.format("%s/api/plays/%d/info", "http://api.example", scriptId);
        AsyncHttpClient.getInstance().get(request_url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                LoadDialog.dismiss(mContext);

                try {

                    // Null when the response has no play key; reloadScriptInfo then leaves every
                    // view unchanged.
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


            // A JSONException from any getter ends the update at that point, and views not yet
            // reached keep their earlier content.
            try {
                // If the cover key is missing, an empty string is passed to the image loader.
                String bigCoverUrl = scriptInfo.has("big_cover_url") ? scriptInfo.getString("big_cover_url") : "";
                ImageLoader.getInstance().displayImage(bigCoverUrl, scriptThumbImage);

                // Each label gets a Chinese prefix, such as 剧名：, before its value, or stays empty
                // when the key is absent.
                scriptNameText.setText(scriptInfo.has("title") ? String.format("剧名：%s", scriptInfo.getString("title")) : "");
                scriptAuthorText.setText(scriptInfo.has("author_name") ? String.format("作者：%s", scriptInfo.getString("author_name")) : "");
                scriptTypeText.setText(scriptInfo.has("type_text") ? String.format("类型：%s", scriptInfo.getString("type_text")) : "");

                scriptPlayerSizeText.setText(scriptInfo.has("size_text") ? String.format("人数：%s", scriptInfo.getString("size_text")) : "");
                scriptDifficultyText.setText(scriptInfo.has("level_text") ? String.format("难度：%s", scriptInfo.getString("level_text")) : "");
                // isNull is true both for a missing key and for a JSON null. %.10s keeps only the
                // first ten characters, so a 19-character string shrinks to its first ten.
                scriptPublishDateText.setText(!scriptInfo.isNull("online_at") ? String.format("上线时间：%.10s", scriptInfo.getString("online_at")) : "");

                scriptDetailText.setText(scriptInfo.has("short_desc") ? scriptInfo.getString("short_desc") : "");

                JSONArray actors = scriptInfo.has("actors") ? scriptInfo.getJSONArray("actors") : null;

                // Slot i is shown only if actors has an element at index i. With 3 actors, slots 0
                // to 2 are filled and 3 to 9 are hidden. Actors beyond the tenth are never shown,
                // and a missing actors array hides every slot.
                for (int i = 0; i < scriptPlayers.length; i++) {

                    JSONObject actor = actors != null && actors.length() > i ? actors.getJSONObject(i) : null;

                    scriptPlayers[i].setVisibility(actor != null ? View.VISIBLE : View.GONE);

                    if (actor != null) {

                        TextView nameText = (TextView) scriptPlayers[i].findViewWithTag("name");
                        nameText.setText(actor.has("name") ? actor.getString("name") : "");

                        TextView sexText = (TextView) scriptPlayers[i].findViewWithTag("sex");
                        sexText.setText(actor.has("sex_text") ? actor.getString("sex_text") : "");

                        TextView ageText = (TextView) scriptPlayers[i].findViewWithTag("age");
                        // The int is formatted through %s, so age 25 shows as 25岁.
                        ageText.setText(actor.has("age") ? String.format("%s岁", actor.getInt("age")) : "");

                        TextView descText = (TextView) scriptPlayers[i].findViewWithTag("desc");
                        descText.setText(actor.has("short_desc") ? actor.getString("short_desc") : "");
                    }
                }

                // Defaults to 0, which displays 0人预约 when the key is absent.
                int reservesCount = scriptInfo.has("reserves_count") ? scriptInfo.getInt("reserves_count") : 0;

                previewCountText.setText(String.format("%d人预约", reservesCount));

            } catch (JSONException e) {

            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.reserve_button) {


        } else if (view.getId() == R.id.share_button) {
        }
    }

}
