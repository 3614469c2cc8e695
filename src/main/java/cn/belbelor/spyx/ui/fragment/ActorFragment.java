/*
 * Shows up to ten character cards for a script, filled from a JSON array of actor objects. Data
 * may arrive before or after the view exists: setActorsInfo always stores the array, and
 * onCreateView replays the stored array once the ten slots are found. Each slot shows a thumbnail,
 * name, sex, age and short description, with each child view found by its tag inside the slot.
 */
package cn.belbelor.spyx.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.R;

import io.rong.imageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActorFragment extends Fragment {

    /**
     * The last array passed to setActorsInfo, which onCreateView replays.
     */
    private JSONArray playersArray = null;
    /**
     * Null until the view is created, so earlier setActorsInfo calls only store their data.
     */
    private LinearLayout[] scriptPlayers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_actor, container, false);
        initView(view);

        // Applies data set before the view existed; if none was stored, all ten slots are hidden.
        setActorsInfo(playersArray);

        return view;
    }

    private void initView(View view) {
        // The array length caps how many actors are shown, and array entries beyond ten are
        // ignored.
        this.scriptPlayers = new LinearLayout[10];
        this.scriptPlayers[0] = (LinearLayout) view.findViewById(R.id.player_1);
        this.scriptPlayers[1] = (LinearLayout) view.findViewById(R.id.player_2);
        this.scriptPlayers[2] = (LinearLayout) view.findViewById(R.id.player_3);
        this.scriptPlayers[3] = (LinearLayout) view.findViewById(R.id.player_4);
        this.scriptPlayers[4] = (LinearLayout) view.findViewById(R.id.player_5);
        this.scriptPlayers[5] = (LinearLayout) view.findViewById(R.id.player_6);
        this.scriptPlayers[6] = (LinearLayout) view.findViewById(R.id.player_7);
        this.scriptPlayers[7] = (LinearLayout) view.findViewById(R.id.player_8);
        this.scriptPlayers[8] = (LinearLayout) view.findViewById(R.id.player_9);
        this.scriptPlayers[9] = (LinearLayout) view.findViewById(R.id.player_10);
    }

    public void setActorsInfo(JSONArray playersArray) {
        this.playersArray = playersArray;
        // A JSONException, such as an entry that is not an object, stops the loop and leaves the
        // remaining slots as they were.
        try {
            for (int i = 0; this.scriptPlayers != null && i < this.scriptPlayers.length; i++) {
                // Indexes past the array's end give null; for example, three actors show slots 0
                // to 2 and hide slots 3 to 9.
                JSONObject actor = (playersArray != null && playersArray.length() > i) ? playersArray.getJSONObject(i) : null;

                scriptPlayers[i].setVisibility(actor != null ? View.VISIBLE : View.GONE);
                // Missing keys leave empty text, and an age of 25 is shown as 25岁.
                if (actor != null) {
                    // Each slot layout must tag its children icon, name, sex, age and desc for
                    // these lookups to find them.
                    ImageView icon = (ImageView) scriptPlayers[i].findViewWithTag("icon");
                    String cover = actor.has("cover_url_thumb") ? actor.getString("cover_url_thumb") : "";
                    ImageLoader.getInstance().displayImage(cover, icon, App.getOptions());

                    ((TextView) scriptPlayers[i].findViewWithTag("name")).setText(actor.has("name") ? actor.getString("name") : "");
                    ((TextView) scriptPlayers[i].findViewWithTag("sex")).setText(actor.has("sex_text") ? actor.getString("sex_text") : "");
                    ((TextView) scriptPlayers[i].findViewWithTag("age")).setText(actor.has("age") ? String.format("%s岁", actor.getInt("age")) : "");
                    ((TextView) scriptPlayers[i].findViewWithTag("desc")).setText(actor.has("short_desc") ? actor.getString("short_desc") : "");
                }
            }
        } catch (JSONException e) {}
    }
}
