/*
 * Shows a script's details: its type, difficulty, player count, short description and up to ten
 * actor cards. The host passes the script JSON to setScriptInfo, which stores it and fills the
 * views at once, so the view must already exist. Each actor card is a layout whose children are
 * found by tag.
 */
package cn.belbelor.spyx.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.widget.SelectableRoundedImageView;

import io.rong.imageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptDetailFragment extends Fragment {

    private TextView scriptTypeText;
    private TextView scriptDifficultyText;
    private TextView scriptPlayerCountText;
    private TextView scriptDetailText;

    /**
     * Ten fixed actor card slots, matched in order to the actors array.
     */
    private LinearLayout[] scriptPlayers;

    private JSONObject scriptInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_script_detail, container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {
        scriptTypeText = (TextView) view.findViewById(R.id.type);
        scriptDifficultyText = (TextView) view.findViewById(R.id.difficuty);
        scriptPlayerCountText = (TextView) view.findViewById(R.id.player_count);
        scriptDetailText = (TextView) view.findViewById(R.id.script_detail);

        scriptPlayers = new LinearLayout[10];
        scriptPlayers[0] = (LinearLayout) view.findViewById(R.id.player_1);
        scriptPlayers[1] = (LinearLayout) view.findViewById(R.id.player_2);
        scriptPlayers[2] = (LinearLayout) view.findViewById(R.id.player_3);
        scriptPlayers[3] = (LinearLayout) view.findViewById(R.id.player_4);
        scriptPlayers[4] = (LinearLayout) view.findViewById(R.id.player_5);
        scriptPlayers[5] = (LinearLayout) view.findViewById(R.id.player_6);
        scriptPlayers[6] = (LinearLayout) view.findViewById(R.id.player_7);
        scriptPlayers[7] = (LinearLayout) view.findViewById(R.id.player_8);
        scriptPlayers[8] = (LinearLayout) view.findViewById(R.id.player_9);
        scriptPlayers[9] = (LinearLayout) view.findViewById(R.id.player_10);

    }

    /**
     * Needs onCreateView to have run first, since the text views and card slots are written to
     * directly.
     */
    public void setScriptInfo(JSONObject info){
        scriptInfo = info;

        reloadScriptInfo();
    }

    private void reloadScriptInfo(){
        if(scriptInfo == null)
            return;

        try {
            scriptTypeText.setText(scriptInfo.has("type_text") ? scriptInfo.getString("type_text") : "");
            scriptDifficultyText.setText(scriptInfo.has("level_text") ? scriptInfo.getString("level_text") : "");
            scriptPlayerCountText.setText(scriptInfo.has("player_size_text") ? scriptInfo.getString("player_size_text") : "");
            scriptDetailText.setText(scriptInfo.has("short_desc") ? scriptInfo.getString("short_desc") : "");

            JSONArray players = scriptInfo.has("actors") ? scriptInfo.getJSONArray("actors") : null;
            // Slots beyond the actors array are hidden, and actors beyond the tenth get no card;
            // e.g. four actors show slots 0 to 3 and hide 4 to 9.
            for (int i = 0; i < scriptPlayers.length; i++){
                JSONObject actor = players != null && players.length() > i ? players.getJSONObject(i) : null;
                scriptPlayers[i].setVisibility(actor != null ? View.VISIBLE : View.GONE);
                if(actor == null)
                    continue;

                // The card's children are found by the tags icon, name, sex, age and desc set in
                // the layout, not by ids.
                SelectableRoundedImageView icon = (SelectableRoundedImageView) scriptPlayers[i].findViewWithTag("icon");
                String coverUrl = actor.has("cover_url_thumb") ? actor.getString("cover_url_thumb") : "";
                ImageLoader.getInstance().displayImage(coverUrl, icon, App.getOptions());
                TextView nameText = (TextView) scriptPlayers[i].findViewWithTag("name");
                nameText.setText(actor.has("name") ? actor.getString("name") : "");

                TextView sex = (TextView) scriptPlayers[i].findViewWithTag("sex");
                sex.setText(actor.has("sex_text") ? actor.getString("sex_text") : "");

                TextView age = (TextView) scriptPlayers[i].findViewWithTag("age");
                // The int age is formatted with %s, so an age of 30 shows as 30 followed by the
                // age suffix.
                age.setText(actor.has("age") ? String.format("%s岁", actor.getInt("age")) : "");

                TextView desc = (TextView) scriptPlayers[i].findViewWithTag("desc");
                desc.setText(actor.has("short_desc") ? actor.getString("short_desc") : "");
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
