/*
 * Shows a filterable, paged list of waiting games fetched as JSON over HTTP, and opens a detail
 * screen for the chosen game. onCreate builds three rows of filter buttons and the list, reads a
 * rank filter from the intent, starts the first fetch, and then fills the buttons from the shared
 * settings object GameConst.settingObj. Each filter button keeps its filter value in its view tag.
 * A click copies that tag into a selected* field, recolors the row and fetches page one again.
 * Pull-down and pull-up send the same filter parameters, and their responses replace or extend
 * gameArray, which the inner adapter reads directly.
 */
package cn.belbelor.spyx.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.network.http.AsyncHttpClient;
import cn.belbelor.spyx.server.network.http.JsonHttpResponseHandler;
import cn.belbelor.spyx.server.network.http.RequestParams;
import cn.belbelor.spyx.server.utils.NToast;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import io.rong.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameScriptActivity extends BaseActivity {

    /**
     * One button per child of each filter LinearLayout. Once the data loaders have run, index 0 is
     * the "全部" (all) choice with tag 0.
     */
    private Button[] difficultyButtons;
    private Button[] playerSizeButtons;
    private Button[] typeButtons;
    private PtrClassicFrameLayout scriptRefreshView;
    private ListView scriptList;
    /**
     * Current list rows as raw JSON objects. It becomes null after a refresh whose response has no
     * "games"; the adapter and LoadMoreData both handle that.
     */
    private JSONArray gameArray = new JSONArray();
    private GameScriptListAdapter scriptListAdapter;

    /**
     * Last page number loaded. RefreshData resets it to 1, and LoadMoreData advances it only when
     * a later page returned rows.
     */
    private int page = 1;

    /**
     * Filter values. 0 means no filter, because only values above 0 are added to a request.
     * selectedMinSize and selectedMaxSize are decoded together from one player-size button tag.
     */
    private int selectedRank = 0;
    private int selectedDifficulty = 0;
    private int selectedMinSize = 0;
    private int selectedMaxSize = 0;
    private int selectedType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_script);

        setHeadVisibility(View.GONE);
        ((TextView) findViewById(R.id.title_label)).setText("选择案件");

        // The buttons must exist before the reload* calls below, which write text and tags onto
        // them.
        initViews();

        // 获取段位筛选
        Intent intent = getIntent();
        // Read before RefreshData so the first request already carries it. A missing extra gives
        // 0, and no rank parameter is sent.
        selectedRank = intent.getIntExtra("rank", 0);

        // 加载等待案件列表
        RefreshData();

        // 重新加载难度按钮
        reloadDifficultyButtonData();

        // 重新加载参与人数按钮
        reloadPlayerSizeButtonData();

        // 重新加载案件类型按钮
        reloadTypeButtonData();

    }

    /**
     * Collects the buttons of each filter row and wires their listeners, then sets up
     * pull-to-refresh and the list. A missing layout gives an empty array, so the later loops over
     * that row do nothing.
     */
    private void initViews() {
        int itemCount = 0;

        // 难度阶梯
        LinearLayout difficuty_layout = (LinearLayout) findViewById(R.id.difficuty_layout);
        itemCount = (difficuty_layout != null ? difficuty_layout.getChildCount() : 0);
        difficultyButtons = new Button[itemCount];

        for (int i = 0; i < itemCount; ++i) {
            // Every child is cast to Button, so these layouts must hold only buttons. Difficulty
            // buttons get their tags in reloadDifficultyButtonData, which onCreate runs before any
            // click can arrive.
            difficultyButtons[i] = (Button) difficuty_layout.getChildAt(i);
            difficultyButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the level value taken from settings, not the button index;
                    // "全部" carries 0.
                    selectedDifficulty = (int) view.getTag();
                    reloadDifficultyButtonState();

                    // 刷新列表
                    RefreshData();
                }
            });
        }

        // 参与人数
        LinearLayout player_size_layout = (LinearLayout) findViewById(R.id.player_size_layout);
        itemCount = (player_size_layout != null ? player_size_layout.getChildCount() : 0);
        playerSizeButtons = new Button[itemCount];

        for (int i = 0; i < itemCount; ++i) {
            playerSizeButtons[i] = (Button) player_size_layout.getChildAt(i);
            // This index tag is provisional. reloadPlayerSizeButtonData replaces it with the
            // encoded size range.
            playerSizeButtons[i].setTag(i);
            playerSizeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Decodes min*10000+max. A tag of 40006 gives min 4 and max 6. The "全部" tag 0
                    // gives 0 and 0, so neither size parameter is sent.
                    int tagValue = (int) view.getTag();
                    selectedMinSize = tagValue / 10000;
                    selectedMaxSize = tagValue % 10000;
                    reloadPlayerSizeButtonState();

                    // 刷新列表
                    RefreshData();
                }
            });
        }

        // 案件类型
        LinearLayout script_type_layout = (LinearLayout) findViewById(R.id.type_layout);
        itemCount = (script_type_layout != null ? script_type_layout.getChildCount() : 0);
        typeButtons = new Button[itemCount];

        for (int i = 0; i < itemCount; ++i) {
            typeButtons[i] = (Button) script_type_layout.getChildAt(i);
            // Also provisional. reloadTypeButtonData overwrites it with the type's numeric value
            // from settings.
            typeButtons[i].setTag(i);
            typeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedType = (int) view.getTag();
                    reloadTypeButtonState();

                    // 刷新列表
                    RefreshData();
                }
            });
        }

        scriptRefreshView = (PtrClassicFrameLayout) findViewById(R.id.script_refresh_view);
        scriptRefreshView.setLastUpdateTimeRelateObject(this);
        // Pulling down starts a fresh page-one load and pulling up asks for the next page. The
        // callbacks of each request call refreshComplete to end the indicator.
        scriptRefreshView.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                RefreshData();
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                LoadMoreData();
            }
        });

        scriptList = (ListView) findViewById(R.id.script_list);
        scriptList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Items are the JSONObjects in gameArray. The detail screen gets the whole game as
                // a JSON string under "game_info" and must parse it back.
                JSONObject selectedGame = (JSONObject) adapterView.getAdapter().getItem(position);
                // 开启案件详情界面
                Intent intent = new Intent(mContext, GameDetailActivity.class);
                intent.putExtra("game_info", selectedGame.toString());
                startActivity(intent);
            }
        });
        scriptListAdapter = new GameScriptListAdapter();
        scriptList.setAdapter(scriptListAdapter);
    }

    /**
     * Reloads from page one with the current filters and replaces the list. It runs on create, on
     * every filter click and on pull-down.
     */
    private void RefreshData() {
        page = 1;

        final String host = "https://games-api.example";
        String url = String.format("%s/api/games/waiting?page=%d", host, page);

        RequestParams params = new RequestParams();
        // Only positive values are sent, so 0 ("全部") and -1 (an unused button) both mean no
        // constraint.
        if (selectedDifficulty > 0) {
            params.put("level", String.format("%d", selectedDifficulty));
        }
        if (selectedMinSize > 0) {
            params.put("min_size", String.format("%d", selectedMinSize));
        }
        if (selectedMaxSize > 0) {
            params.put("max_size", String.format("%d", selectedMaxSize));
        }
        if (selectedType > 0) {
            params.put("type", String.format("%d", selectedType));
        }
        if (selectedRank > 0) {
            params.put("rank", String.format("%d", selectedRank));
        }

        // The token is read from the "config" preferences on every request, so a token saved after
        // this screen opened is still used.
        String gameToken = mContext.getSharedPreferences("config", Context.MODE_PRIVATE).getString("gameToken", "");
        AsyncHttpClient.getInstance().addHeader("Authorization", String.format("Bearer %s", gameToken));
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The indicator is stopped before parsing, so it ends even when the body cannot be
                // read.
                scriptRefreshView.refreshComplete();

                try {
                    // A response without "games" sets gameArray to null, which shows an empty
                    // list. If getJSONArray throws, the old rows stay and the adapter is not
                    // notified.
                    gameArray = (response != null && response.has("games") ? response.getJSONArray("games") : null);
                    scriptListAdapter.notifyDataSetChanged();
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                scriptRefreshView.refreshComplete();
                // On any failure the indicator stops and a short toast appears, while the rows
                // already shown are kept.
                NToast.shortToast(mContext, R.string.ac_new_friend_list_no_data);
            }
        });
    }

    /**
     * Fetches page+1 with the same filters and appends its rows. page is not changed until a
     * response arrives.
     */
    private void LoadMoreData() {
        final String host = "https://games-api.example";
        String url = String.format("%s/api/games/waiting?page=%d", host, page + 1);

        RequestParams params = new RequestParams();
        if (selectedDifficulty > 0) {
            params.put("level", String.format("%d", selectedDifficulty));
        }
        if (selectedMinSize > 0) {
            params.put("min_size", String.format("%d", selectedMinSize));
        }
        if (selectedMaxSize > 0) {
            params.put("max_size", String.format("%d", selectedMaxSize));
        }
        if (selectedType > 0) {
            params.put("type", String.format("%d", selectedType));
        }
        if (selectedRank > 0) {
            params.put("rank", String.format("%d", selectedRank));
        }

        String gameToken = mContext.getSharedPreferences("config", Context.MODE_PRIVATE).getString("gameToken", "");
        AsyncHttpClient.getInstance().addHeader("Authorization", String.format("Bearer %s", gameToken));
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        client.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                scriptRefreshView.refreshComplete();

                try {
                    JSONArray newGames = (response != null && response.has("games") ? response.getJSONArray("games") : null);
                    // Advances only on a non-empty page. If page is 2 and page 3 comes back empty,
                    // page stays 2, so the next pull-up asks for page 3 again.
                    page += (newGames != null && newGames.length() > 0 ? 1 : 0);

                    // 刷新结果可能没有列表
                    if (gameArray == null) {
                        gameArray = new JSONArray();
                    }
                    // The null check is in the loop condition, so a response without "games"
                    // appends nothing but still notifies the adapter. Rows are appended as they
                    // come, without checking for games already in the list.
                    for (int i = 0; newGames != null && i < newGames.length(); ++i) {
                        gameArray.put(newGames.get(i));
                    }

                    scriptListAdapter.notifyDataSetChanged();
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
     * Turns settings "play_level", a map from display name to level number, into button labels and
     * tags ordered by level. Button 0 is fixed to "全部" with tag 0, and button i shows sorted item
     * i-1.
     */
    private void reloadDifficultyButtonData() {
        try {
            final JSONObject playLevel = (GameConst.settingObj != null && GameConst.settingObj.has("play_level") ? GameConst.settingObj.getJSONObject("play_level") : null);

            List<JSONObject> levelItems = new ArrayList<JSONObject>();

            Iterator<String> levelIterator = (playLevel != null ? playLevel.keys() : null);

            while (levelIterator != null && levelIterator.hasNext()) {
                String levelName = levelIterator.next();
                // Each value is read as an int. A JSONException here ends the try block early, but
                // the state refresh at the end still runs.
                int levelValue = playLevel.getInt(levelName);

                JSONObject levelItem = new JSONObject();
                levelItem.put("key", levelName);
                levelItem.put("level", levelValue);
                levelItems.add(levelItem);
            }

            // 按照难度排序
            Collections.sort(levelItems, new Comparator<JSONObject>() {
                // Sorts ascending by level number. For example, A:3, B:1, C:2 is ordered B, C, A.
                // An item without "level" counts as 0.
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    try {
                        int lhsLevel = (lhs.has("level") ? lhs.getInt("level") : 0);
                        int rhsLevel = (rhs.has("level") ? rhs.getInt("level") : 0);
                        int ret = 0;
                        if (lhsLevel > rhsLevel) {
                            ret = 1;
                        } else if (lhsLevel != rhsLevel) {
                            ret = -1;
                        }

                        return ret;
                    }
                    catch (JSONException e) {

                    }

                    return 0;
                }
            });


            // 数据加载到按钮上
            for (int i =0; i < difficultyButtons.length; ++i) {
                if (i == 0) {
                    difficultyButtons[i].setVisibility(View.VISIBLE);
                    difficultyButtons[i].setText("全部");
                    difficultyButtons[i].setTag(0);
                } else {
                    // If settings list fewer levels than there are buttons, the extra buttons get
                    // empty titles, are hidden and are tagged -1, so they never match the default
                    // selection 0. Levels beyond the button count are not shown.
                    JSONObject levelItem = (levelItems != null && levelItems.size() >= i ? levelItems.get(i - 1) : null);
                    String title = (levelItem != null && levelItem.has("key") ? levelItem.getString("key") : "");
                    int level = (levelItem != null && levelItem.has("level") ? levelItem.getInt("level") : 0);

                    difficultyButtons[i].setVisibility(title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
                    difficultyButtons[i].setText(title != null && title.length() > 0 ? title : "");
                    difficultyButtons[i].setTag((title != null && title.length() > 0 ? level : -1));
                }
            }
        } catch (JSONException e) {

        }

        // Called after the try block, so colors are applied even when loading stopped partway.
        reloadDifficultyButtonState();
    }

    /**
     * A button is red exactly when its tag equals selectedDifficulty. At start, 0 highlights "全部".
     */
    private void reloadDifficultyButtonState() {
        for (int i = 0; i < difficultyButtons.length; ++i) {
            difficultyButtons[i].setTextColor(getResources().getColor(selectedDifficulty == (int)difficultyButtons[i].getTag() ? R.color.red_text_color : R.color.text_color));
        }
    }

    /**
     * "play_size" maps a label to a [min, max] array. Items are sorted by min and written onto the
     * buttons the same way as the difficulty row.
     */
    private void reloadPlayerSizeButtonData() {
        try {
            final JSONObject playSize = (GameConst.settingObj != null && GameConst.settingObj.has("play_size") ? GameConst.settingObj.getJSONObject("play_size") : null);

            List<JSONObject> sizeItems = new ArrayList<JSONObject>();

            Iterator<String> sizeIterator = (playSize != null ? playSize.keys() : null);

            while (sizeIterator != null && sizeIterator.hasNext()) {
                String rangeName = sizeIterator.next();
                JSONArray rangeValue = playSize.getJSONArray(rangeName);

                JSONObject sizeItem = new JSONObject();
                sizeItem.put("key", rangeName);
                sizeItem.put("size_range", rangeValue);
                sizeItems.add(sizeItem);
            }

            // 按照最少人数排序
            Collections.sort(sizeItems, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    try {
                        JSONArray lhsSize = (lhs.has("size_range") ? lhs.getJSONArray("size_range") : null);
                        JSONArray rhsSize = (rhs.has("size_range") ? rhs.getJSONArray("size_range") : null);
                        // The sort key is the first element, the minimum. Ties compare as equal
                        // and keep their order, because Collections.sort is stable.
                        int lhsValue = lhsSize.getInt(0);
                        int rhsValue = rhsSize.getInt(0);
                        int ret = 0;
                        if (lhsValue > rhsValue) {
                            ret = 1;
                        } else if (lhsValue != rhsValue) {
                            ret = -1;
                        }

                        return ret;
                    }
                    catch (JSONException e) {

                    }

                    return 0;
                }
            });

            // 数据加载到按钮上
            for (int i =0; i < playerSizeButtons.length; ++i) {
                if (i == 0) {
                    playerSizeButtons[i].setVisibility(View.VISIBLE);
                    playerSizeButtons[i].setText("全部");
                    playerSizeButtons[i].setTag(0);
                } else {
                    JSONObject sizeItem = (sizeItems != null && sizeItems.size() >= i ? sizeItems.get(i - 1) : null);
                    String title = (sizeItem != null && sizeItem.has("key") ? sizeItem.getString("key") : "");
                    JSONArray size = (sizeItem != null && sizeItem.has("size_range") ? sizeItem.getJSONArray("size_range") : null);

                    // 最少人数 * 10000 + 最多人数
                    int minSize = -1;
                    // Only a two-element range gets an encoded tag; for example, [2,8] becomes
                    // 20008. Any other shape, and buttons with no item, keep -1. The encoding
                    // relies on max staying below 10000 so the two parts do not overlap.
                    if (size != null && size.length() == 2) {
                        minSize = 10000 * size.getInt(0) + size.getInt(1);
                    }
                    playerSizeButtons[i].setVisibility(title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
                    playerSizeButtons[i].setText(title != null && title.length() > 0 ? title : "");
                    playerSizeButtons[i].setTag(minSize);
                }
            }
        }
        catch (JSONException e) {

        }

        reloadPlayerSizeButtonState();
    }

    private void reloadPlayerSizeButtonState() {
        for (int i = 0; i < playerSizeButtons.length; ++i) {
            // Encodes the selection the same way so it can be compared with the tags: min 4 and
            // max 6 give 40006.
            playerSizeButtons[i].setTextColor(getResources().getColor(selectedMinSize * 10000 + selectedMaxSize == (int)playerSizeButtons[i].getTag() ? R.color.red_text_color : R.color.text_color));
        }
    }

    /**
     * Reads "play_type", a map from name to numeric type, in the key order JSONObject returns,
     * without sorting. Each button after the first takes one key. Keys beyond the button count are
     * not shown, and buttons left without a key are hidden with tag -1.
     */
    private void reloadTypeButtonData() {
        try {
            final JSONObject playType = (GameConst.settingObj != null && GameConst.settingObj.has("play_type") ? GameConst.settingObj.getJSONObject("play_type") : null);

            Iterator<String> typeIterator = (playType != null ? playType.keys() : null);

            for (int i =0; i < typeButtons.length; ++i) {
                if (i == 0) {
                    typeButtons[i].setVisibility(View.VISIBLE);
                    typeButtons[i].setText("全部");
                    typeButtons[i].setTag(0);
                } else {
                    String typeName = (typeIterator != null && typeIterator.hasNext() ? typeIterator.next() : "");
                    typeButtons[i].setVisibility(typeName != null && typeName.length() > 0 ? View.VISIBLE : View.GONE);
                    typeButtons[i].setText(typeName != null && typeName.length() > 0 ? typeName : "");
                    // The tag is the type's value from settings. When chosen, it becomes the
                    // "type" request parameter.
                    typeButtons[i].setTag(typeName != null && typeName.length() > 0 ? playType.getInt(typeName) : -1);
                }
            }
        } catch (JSONException e) {

        }

        reloadTypeButtonState();
    }

    private void reloadTypeButtonState() {
        for (int i = 0; i < typeButtons.length; ++i) {
            typeButtons[i].setTextColor(getResources().getColor(selectedType == (int)typeButtons[i].getTag() ? R.color.red_text_color : R.color.text_color));
        }
    }

    /**
     * Reads gameArray on every call, so replacing or appending to that field and then calling
     * notifyDataSetChanged is enough to update the list.
     */
    public class GameScriptListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null array counts as empty.
            return gameArray != null ? gameArray.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            try {
                // JSONArray.get throws for an index out of range, and this then returns null.
                return gameArray != null ? gameArray.get(position) : null;
            } catch(JSONException e) {

            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            try {
                JSONObject game = (JSONObject) getItem(position);
                // Uses the game's "id", or 0 when it is absent.
                return (game != null && game.has("id") ? game.getInt("id") : 0);
            }
            catch (JSONException e) {

            }

            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;

            // Inflates script_list_item once per new row and stores its subviews in a ViewHolder
            // set as the view's tag. Recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.script_list_item, null);

                holder.thumb = (ImageView) convertView.findViewById(R.id.script_thumb);
                holder.played = (ImageView) convertView.findViewById(R.id.script_played);
                holder.ownerName = (TextView) convertView.findViewById(R.id.owner_name);
                holder.name = (TextView) convertView.findViewById(R.id.script_name);
                holder.type = (TextView) convertView.findViewById(R.id.script_type);
                holder.difficulty = (TextView) convertView.findViewById(R.id.script_difficulty);
                holder.playerCount = (TextView) convertView.findViewById(R.id.player_count);
                holder.gameMode = (ImageView) convertView.findViewById(R.id.game_mode);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            try {
                JSONObject game = (JSONObject) getItem(position);
                JSONObject playInfo = (game != null && game.has("play") ? game.getJSONObject("play") : null);
                // The row fields are filled only when the game has a "play" object.
                if (playInfo != null) {
                    String coverUrl = (playInfo.has("big_cover_url") ? playInfo.getString("big_cover_url") : "");
                    // The cover loads through ImageLoader, with script_cover_default as the
                    // default image.
                    ImageLoader.getInstance().displayImage(coverUrl, holder.thumb, App.getOptionsWithDefaultImage(R.drawable.script_cover_default));
                    holder.name.setText(playInfo.has("title") ? playInfo.getString("title") : "");
                    // The played marker shows only when current_user_played is exactly 1.
                    holder.played.setVisibility(playInfo.has("current_user_played") && playInfo.getInt("current_user_played") == 1 ? View.VISIBLE : View.GONE);
                    JSONObject owner = (game.has("user") ? game.getJSONObject("user") : null);
                    // The owner name comes from the game's "user", not from the play info, and is
                    // shown as "<name>的房间".
                    holder.ownerName.setText(String.format("%s的房间", (owner != null && owner.has("name") ? owner.getString("name") : "")));
                    holder.type.setText(playInfo.has("type_text") ? playInfo.getString("type_text") : "");
                    holder.difficulty.setText(playInfo.has("level_text") ? playInfo.getString("level_text") : "");
                    int playerCount = game.has("players_count") ? game.getInt("players_count") : 0;
                    int maxPlayerCount = (playInfo.has("size") ? playInfo.getInt("size") : 0);
                    // Current players come from the game and capacity from the play's "size", so 3
                    // of 6 shows 人数：3/6.
                    holder.playerCount.setText(String.format("人数：%d/%d", playerCount, maxPlayerCount));

                    int gameMode = (game != null && game.has("type") ? game.getInt("type") : 0);
                    // A game "type" of 1 shows the voice icon; any other value, or none, shows the
                    // text icon.
                    holder.gameMode.setImageResource(gameMode == 1 ? R.drawable.mode_voice : R.drawable.mode_text);
                }
            } catch (JSONException e) {

            }

            return convertView;
        }

        /**
         * Caches a row's subviews so that recycled rows skip findViewById.
         */
        class ViewHolder {
            public ImageView thumb;
            public ImageView played;
            public ImageView mask;
            public TextView ownerName;
            public TextView name;
            public TextView type;
            public TextView difficulty;
            public TextView playerCount;
            public ImageView gameMode;
        }
    }
}
