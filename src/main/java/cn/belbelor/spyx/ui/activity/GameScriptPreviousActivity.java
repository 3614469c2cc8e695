/*
 * Shows a paged grid of upcoming scripts loaded as JSON from a server, with pull-down to reload
 * and pull-up to load more. RefreshData asks for page 1 and replaces the list, and LoadMoreData
 * asks for the page after `page` and appends to it. Both write the shared `scriptArray`, which the
 * inner adapter reads directly, so each response ends with notifyDataSetChanged. Tapping a cell
 * opens ScriptPreviousDetailActivity with the item's "id".
 */
package cn.belbelor.spyx.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.network.http.AsyncHttpClient;
import cn.belbelor.spyx.server.network.http.JsonHttpResponseHandler;
import cn.belbelor.spyx.server.utils.NToast;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import io.rong.imageloader.core.ImageLoader;

import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameScriptPreviousActivity extends BaseActivity {

    /**
     * Starts as an empty array so getCount returns 0 before the first response arrives, and so
     * LoadMoreData always has an array to append to.
     */
    private JSONArray scriptArray = new JSONArray();
    private GameScriptGridAdapter scriptGridAdapter;
    private GridView scriptGrid;
    private PtrClassicFrameLayout scriptRefreshView;
    /**
     * Last page number that is known to hold items. RefreshData resets it to 1, and LoadMoreData
     * advances it only when the next page returns entries: if page is 2 and page 3 comes back
     * empty, it stays 2 and the next pull-up asks for page 3 again.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_script_previous);
        setHeadVisibility(View.GONE);
        TextView title_label = (TextView) findViewById(R.id.title_label);
        title_label.setText("新剧本预告");
        initViews();
        // Must run after initViews, because both response callbacks use scriptRefreshView and
        // scriptGridAdapter.
        RefreshData();
    }

    private void initViews() {
        scriptRefreshView = (PtrClassicFrameLayout) findViewById(R.id.script_refresh_view);
        scriptRefreshView.setLastUpdateTimeRelateObject(this);
        // PtrDefaultHandler2 gives both directions: pulling down calls onRefreshBegin and pulling
        // up calls onLoadMoreBegin.
        scriptRefreshView.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout ptrFrameLayout) {
                LoadMoreData();
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                RefreshData();
            }
        });
        scriptGrid = (GridView) findViewById(R.id.script_grid);
        scriptGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, ScriptPreviousDetailActivity.class);
                // The id comes from the adapter's getItemId. It is the item's integer "id", or 0
                // when the key is missing, narrowed back to int.
                intent.putExtra("script_id", (int) id);
                startActivity(intent);
            }
        });
        scriptGridAdapter = new GameScriptGridAdapter();
        scriptGrid.setAdapter(scriptGridAdapter);
    }

    private void RefreshData() {
        page = 1;
        // The page is always 1 here because page was just reset.
        String url = String.format("%s/api/plays/noticed?page=%d", "http://scripts.example", page);
        AsyncHttpClient.getInstance().get(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // refreshComplete is called in both callbacks so the pull header stops whatever
                // the outcome.
                scriptRefreshView.refreshComplete();
                try {
                    // The whole list is replaced, not appended; a missing "plays" key or a null
                    // response leaves scriptArray empty, so a later load-more can append to it.
                    scriptArray = response != null && response.has("plays") ? response.getJSONArray("plays") : new JSONArray();
                    scriptGridAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                scriptRefreshView.refreshComplete();
                // A failure leaves scriptArray and page unchanged and only shows a short toast.
                NToast.shortToast(mContext, R.string.ac_new_friend_list_no_data);
            }
        });
    }

    private void LoadMoreData() {
        // The request uses page + 1 without changing page. The counter moves only after a
        // successful response in onSuccess.
        String url = String.format("%s/api/plays/noticed?page=%d", "http://scripts.example", page + 1);
        AsyncHttpClient.getInstance().get(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                scriptRefreshView.refreshComplete();
                try {
                    JSONArray array = response != null && response.has("plays") ? response.getJSONArray("plays") : null;
                    // For example, page 2 with a 12-entry reply becomes 3, while a missing "plays"
                    // key or an empty array adds 0.
                    page += array != null && array.length() > 0 ? 1 : 0;
                    // New entries are appended in server order after the existing ones. A null
                    // array skips the loop entirely.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        scriptArray.put(array.get(i));
                    }
                    scriptGridAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                scriptRefreshView.refreshComplete();
                NToast.shortToast(mContext, R.string.ac_new_friend_list_no_data);
            }
        });
    }


    /**
     * Has no storage of its own. Every call reads the activity's current scriptArray, so a
     * reference replaced by RefreshData is picked up on the next notify.
     */
    public class GameScriptGridAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return scriptArray != null ? scriptArray.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            try {
                // An out-of-range position makes JSONArray.get throw JSONException, which is
                // turned into a null item.
                return scriptArray != null ? scriptArray.get(position) : null;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            try {
                JSONObject item = (JSONObject) getItem(position);
                // An item without "id" yields 0, and that 0 is then passed as the script id on a
                // tap.
                return item != null && item.has("id") ? item.getInt("id") : 0;
            } catch (JSONException e) {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The tilt is chosen only when a cell is first inflated. A recycled view keeps the
            // angle it already has, so cells do not shift while scrolling.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.script_previous_grid_item, null);
                holder.bg = (ImageView) convertView.findViewById(R.id.script_bg);
                holder.thumb = (ImageView) convertView.findViewById(R.id.script_thumb);
                holder.name = (TextView) convertView.findViewById(R.id.script_name);
                holder.playerSize = (TextView) convertView.findViewById(R.id.script_player_size);
                holder.difficulty = (TextView) convertView.findViewById(R.id.script_difficulty);
                convertView.setTag(holder);
                // random tilt of up to 5 degrees in either direction
                int tilt = new Random().nextInt(10000) % 6 * (new Random().nextInt(10000) % 2 == 0 ? 1 : -1);
                // The first draw modulo 6 gives 0 to 5, and the second draw's parity picks the
                // sign. For example, draws 4 and 7 give 4 × -1 = -4. The background and thumbnail
                // turn by -4, and the text block's parent LinearLayout turns by +4.
                holder.bg.setRotation(tilt);
                holder.thumb.setRotation(tilt);
                ((LinearLayout) holder.name.getParent()).setRotation(-tilt);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject item = (JSONObject) getItem(position);
            // A null item returns the view with whatever the recycled cell last showed.
            if (item == null) {
                return convertView;
            }
            try {
                // A missing key becomes an empty string. The thumbnail is loaded with options
                // built around R.drawable.script_thumb_default.
                String name = item.has("title") ? item.getString("title") : "";
                String url = item.has("cover_url") ? item.getString("cover_url") : "";
                String playerSize = item.has("size_text") ? item.getString("size_text") : "";
                String difficulty = item.has("level_text") ? item.getString("level_text") : "";
                ImageLoader.getInstance().displayImage(url, holder.thumb, App.getOptionsWithDefaultImage(R.drawable.script_thumb_default));
                holder.name.setText(name);
                holder.playerSize.setText(playerSize);
                holder.difficulty.setText(difficulty);
            } catch (JSONException e) {
            }
            return convertView;
        }

        /**
         * Caches the five child views of a cell so rebinding avoids repeated findViewById calls.
         */
        class ViewHolder {
            public ImageView bg;
            public TextView name;
            public TextView difficulty;
            public TextView playerSize;
            public ImageView thumb;
        }
    }
}
