/*
 * Shows a filterable, paged grid of published scripts fetched from the server and opens
 * ScriptCreateActivity for the script tapped. Three rows of filter buttons are filled from
 * GameConst.settingObj. Each click stores the chosen value in a selected* field, recolours its row
 * and reloads page one. RefreshData replaces scriptArray and LoadMoreData appends to it.
 * GameScriptGridAdapter reads scriptArray directly, so each response only needs
 * notifyDataSetChanged, while pull-down and pull-up on the PtrClassicFrameLayout drive the two
 * loaders.
 */
package cn.belbelor.spyx.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class GameCreateActivity extends BaseActivity {
	private PtrClassicFrameLayout scriptRefreshView;
	private GridView scriptGrid;
	private GameScriptGridAdapter scriptGridAdapter;
	/**
	 * Current grid contents, replaced whole by RefreshData and appended to by LoadMoreData. It
	 * starts empty, so the adapter reports zero items before the first response.
	 */
	private JSONArray scriptArray = new JSONArray();
	/**
	 * Last page that returned rows; LoadMoreData asks for page+1 and advances this only when that
	 * page has rows, so an empty page is asked for again on the next pull-up.
	 */
	private int page = 1;
	/**
	 * Each array holds the child buttons of its layout in layout order; index 0 becomes the 全部
	 * (all) button and later indexes map to setting entries.
	 */
	private Button[] difficultyButtons;
	private Button[] playerSizeButtons;
	private Button[] typeButtons;
	
	/**
	 * Current filter choices, where 0 means no filter and keeps that parameter out of the request;
	 * the player size choice is split into a min and max bound, both 0 for all.
	 */
	private int selectedDifficulty = 0;
	private int selectedMinSize = 0;
	private int selectedMaxSize = 0;
	private int selectedType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_create);
		setHeadVisibility(View.GONE);
		
		TextView titleLabel = (TextView)findViewById(R.id.title_label);
		titleLabel.setText("选择案件");
		
		// initViews must run first because it builds the button arrays that the reload*ButtonData
		// calls fill, and creates the adapter and refresh view that the request callbacks use.
		initViews();
		RefreshData();
		// These assign the button tags that the click listeners cast to int, so filter clicks rely
		// on them having run after initViews.
		reloadDifficultyButtonData();
		reloadPlayerSizeButtonData();
		reloadTypeButtonData();
	}
	
	private void initViews() {
		int buttonCount = 0;
		// A missing layout gives an empty array, so every later loop over these buttons does
		// nothing.
		LinearLayout difficuty_layout = (LinearLayout)findViewById(R.id.difficuty_layout);
		buttonCount = difficuty_layout != null ? difficuty_layout.getChildCount() : 0;
		difficultyButtons = new Button[buttonCount];
		for(int i=0; i<buttonCount; i++) {
			difficultyButtons[i] = (Button)difficuty_layout.getChildAt(i);
			difficultyButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the level value set by reloadDifficultyButtonData, or 0 for
					// the all button.
					selectedDifficulty = (int)v.getTag();
					reloadDifficultyButtonState();
					RefreshData();
				}
			});
		}
		
		LinearLayout player_size_layout = (LinearLayout)findViewById(R.id.player_size_layout);
		buttonCount = player_size_layout != null ? player_size_layout.getChildCount() : 0;
		playerSizeButtons = new Button[buttonCount];
		for(int i=0; i<buttonCount; i++) {
			playerSizeButtons[i] = (Button)player_size_layout.getChildAt(i);
			// This index tag is overwritten by reloadPlayerSizeButtonData with the encoded size
			// range.
			playerSizeButtons[i].setTag(i);
			playerSizeButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Decode the min*10000+max tag: a range of 4 to 6 is stored as 40006, giving
					// min 40006/10000 = 4 and max 40006%10000 = 6, while the all button's tag 0
					// gives 0 and 0.
					int size = (int)v.getTag();
					selectedMinSize = size / 10000;
					selectedMaxSize = size % 10000;
					reloadPlayerSizeButtonState();
					RefreshData();
				}
			});
		}
		
		LinearLayout type_layout = (LinearLayout)findViewById(R.id.type_layout);
		buttonCount = type_layout != null ? type_layout.getChildCount() : 0;
		typeButtons = new Button[buttonCount];
		for(int i=0; i<buttonCount; i++) {
			typeButtons[i] = (Button)type_layout.getChildAt(i);
			// Overwritten by reloadTypeButtonData with the type code from the settings.
			typeButtons[i].setTag(i);
			typeButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedType = (int)v.getTag();
					reloadTypeButtonState();
					RefreshData();
				}
			});
		}
		
		//剧本列表组件初始化
		scriptRefreshView = (PtrClassicFrameLayout)findViewById(R.id.script_refresh_view);
		scriptRefreshView.setLastUpdateTimeRelateObject(this);
		// Pull-down runs RefreshData and pull-up runs LoadMoreData; both responses call
		// refreshComplete to close the indicator.
		scriptRefreshView.setPtrHandler(new PtrDefaultHandler2() {
			@Override
			public void onLoadMoreBegin(PtrFrameLayout frame) {
				LoadMoreData();
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				RefreshData();
			}
		});
		scriptGrid = (GridView)findViewById(R.id.script_grid);
		scriptGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext, ScriptCreateActivity.class);
				// id comes from getItemId, which is the script's id field or 0 when the row has
				// none.
				intent.putExtra("script_id", (int)id);
				startActivity(intent);
			}
		});
		scriptGridAdapter = new GameScriptGridAdapter();
		scriptGrid.setAdapter(scriptGridAdapter);
	}
	
	private void RefreshData() {
		// Reset paging before building the URL so that a new filter or a pull-down always starts
		// again from the first page.
		page = 1;
		String loadUrl = String.format("%s/api/plays/published?page=%d", "http://games.example", page);
		RequestParams loadParams = new RequestParams();
		// Only positive filter values are sent; 0 (all) leaves the parameter off the request.
		if(selectedDifficulty > 0) {
			loadParams.put("level", String.format("%d", selectedDifficulty));
		}
		if(selectedMinSize > 0) {
			loadParams.put("min_size", String.format("%d", selectedMinSize));
		}
		if(selectedMaxSize > 0) {
			loadParams.put("max_size", String.format("%d", selectedMaxSize));
		}
		if(selectedType > 0) {
			loadParams.put("type", String.format("%d", selectedType));
		}
		// The client is a shared instance, so the Authorization header is set on it before each
		// request from the token saved under gameToken in the config preferences, or an empty
		// token if none is stored.
		AsyncHttpClient httpClient = AsyncHttpClient.getInstance();
		SharedPreferences sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		String gameToken = sp.getString("gameToken", "");
		httpClient.addHeader("Authorization", String.format("Bearer %s", gameToken));
		httpClient.get(loadUrl, loadParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				scriptRefreshView.refreshComplete();
				try {
					// Replace rather than append; a reply without a plays array empties the grid,
					// while a JSONException leaves the previous list in place.
					scriptArray = response != null && response.has("plays") ? response.getJSONArray("plays") : new JSONArray();
					scriptGridAdapter.notifyDataSetChanged();
				} catch (JSONException e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				scriptRefreshView.refreshComplete();
				// Failures close the indicator and show a toast but keep the current list.
				NToast.shortToast(mContext, R.string.ac_new_friend_list_no_data);
			}
		});
	}
	
	private void LoadMoreData() {
		// Requests the page after the last one loaded without changing page yet; the same filter
		// params as RefreshData are sent so that appended rows match the current filter.
		String loadUrl = String.format("%s/api/plays/published?page=%d", "http://games.example", page+1);
		RequestParams loadParams = new RequestParams();
		if(selectedDifficulty > 0) {
			loadParams.put("level", String.format("%d", selectedDifficulty));
		}
		if(selectedMinSize > 0) {
			loadParams.put("min_size", String.format("%d", selectedMinSize));
		}
		if(selectedMaxSize > 0) {
			loadParams.put("max_size", String.format("%d", selectedMaxSize));
		}
		if(selectedType > 0) {
			loadParams.put("type", String.format("%d", selectedType));
		}
		AsyncHttpClient httpClient = AsyncHttpClient.getInstance();
		SharedPreferences sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
		String gameToken = sp.getString("gameToken", "");
		httpClient.addHeader("Authorization", String.format("Bearer %s", gameToken));
		httpClient.get(loadUrl, loadParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				scriptRefreshView.refreshComplete();
				try {
					JSONArray responseArray = response != null && response.has("plays") ? response.getJSONArray("plays") : null;
					// Advance only for a non-empty result: with page 2 loaded, a request for page
					// 3 that returns rows sets page to 3, while an empty reply keeps 2 so the next
					// pull-up asks for 3 again.
					page += (responseArray != null && responseArray.length() > 0) ? 1 : 0;
					if(responseArray != null) {
						for(int i = 0; i < responseArray.length(); i++) {
							// Appends into the existing array object, which the adapter reads in
							// place.
							scriptArray.put(responseArray.get(i));
						}
					}
					scriptGridAdapter.notifyDataSetChanged();
				} catch (JSONException e) {}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				scriptRefreshView.refreshComplete();
				NToast.shortToast(mContext, R.string.ac_new_friend_list_no_data);
			}
		});
	}
	
	//设置难度按钮数据
	private void reloadDifficultyButtonData() {
		try {
			// play_level is read as an object mapping a label to its level number; without it the
			// list stays empty and only the all button remains visible.
			JSONObject playLevelObj = GameConst.settingObj != null && GameConst.settingObj.has("play_level") ? GameConst.settingObj.getJSONObject("play_level") : null;
			List<JSONObject> tempObjList = new ArrayList<JSONObject>();
			Iterator<String> it = playLevelObj != null ? playLevelObj.keys() : null;
			while(it != null && it.hasNext()) {
				String itemKey = it.next();
				int itemLevel = playLevelObj.getInt(itemKey);
				JSONObject tempObj = new JSONObject();
				tempObj.put("key", itemKey);
				tempObj.put("level", itemLevel);
				tempObjList.add(tempObj);
			}
			// Sort ascending by level so buttons appear in level order whatever the key order of
			// the JSON is, e.g. levels 3, 1, 2 become 1, 2, 3.
			Collections.sort(tempObjList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					try {
						int lhsv = lhs.has("level") ? lhs.getInt("level") : 0;
						int rhsv = rhs.has("level") ? rhs.getInt("level") : 0;
						return lhsv > rhsv ? 1 : (lhsv == rhsv ? 0 : -1);
					} catch (JSONException e) {
						return 0;
					}
				}
			});
			
			for(int i=0; i<difficultyButtons.length; i++) {
				if(i == 0) {
					difficultyButtons[i].setVisibility(View.VISIBLE);
					difficultyButtons[i].setText("全部");
					difficultyButtons[i].setTag(0);
				} else {
					// Button i shows sorted entry i-1; buttons beyond the number of entries get no
					// item, so they are hidden and tagged -1.
					JSONObject item = tempObjList != null && tempObjList.size() >= i ? tempObjList.get(i-1) : null;
					String key = item != null && item.has("key") ? item.getString("key") : "";
					int level = item != null && item.has("level") ? item.getInt("level") : 0;
					difficultyButtons[i].setVisibility(key != null && key.length() > 0 ? View.VISIBLE : View.GONE);
					difficultyButtons[i].setText(key != null && key.length() > 0 ? key : "");
					difficultyButtons[i].setTag(key != null && key.length() > 0 ? level : -1);
				}
			}
		} catch (JSONException e) {}
		// Runs even after a JSONException, so the colours reflect whatever tags were set.
		reloadDifficultyButtonState();
	}
	
	//设置难度按钮状态
	private void reloadDifficultyButtonState() {
		for(int i=0; i<difficultyButtons.length; i++) {
			// The button whose tag equals the current selection is drawn in red and the others in
			// the normal text colour; with selection 0 the all button, tagged 0, is the red one.
			difficultyButtons[i].setTextColor(getResources().getColor(selectedDifficulty == (int)difficultyButtons[i].getTag() ? R.color.red_text_color : R.color.text_color));
		}
	}
	
	//设置玩家人数按钮数据
	private void reloadPlayerSizeButtonData() {
		try {
			// play_size maps a label to a [min, max] array.
			JSONObject playSizeObj = GameConst.settingObj != null && GameConst.settingObj.has("play_size") ? GameConst.settingObj.getJSONObject("play_size") : null;
			List<JSONObject> tempObjList = new ArrayList<JSONObject>();
			Iterator<String> it = playSizeObj != null ? playSizeObj.keys() : null;
			while(it != null && it.hasNext()) {
				String itemKey = it.next();
				JSONArray itemSizeRange = playSizeObj.getJSONArray(itemKey);
				JSONObject tempObj = new JSONObject();
				tempObj.put("key", itemKey);
				tempObj.put("size_range", itemSizeRange);
				tempObjList.add(tempObj);
			}
			// Sort by the lower bound of each range.
			Collections.sort(tempObjList, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject lhs, JSONObject rhs) {
					try {
						JSONArray tempLhs = lhs.has("size_range") ? lhs.getJSONArray("size_range") : null;
						JSONArray tempRhs = rhs.has("size_range") ? rhs.getJSONArray("size_range") : null;
						int lhsv = tempLhs.getInt(0);
						int rhsv = tempRhs.getInt(0);
						return lhsv > rhsv ? 1 : (lhsv == rhsv ? 0 : -1);
					} catch (JSONException e) {
						return 0;
					}
				}
			});
			
			for(int i=0; i<playerSizeButtons.length; i++) {
				if(i == 0) {
					playerSizeButtons[i].setVisibility(View.VISIBLE);
					playerSizeButtons[i].setText("全部");
					playerSizeButtons[i].setTag(0);
				} else {
					JSONObject item = tempObjList != null && tempObjList.size() >= i ? tempObjList.get(i-1) : null;
					String key = item != null && item.has("key") ? item.getString("key") : "";
					JSONArray sizeRange = item != null && item.has("size_range") ? item.getJSONArray("size_range") : null;
					playerSizeButtons[i].setVisibility(key != null && key.length() > 0 ? View.VISIBLE : View.GONE);
					playerSizeButtons[i].setText(key != null && key.length() > 0 ? key : "");
					int minSize = 0;
					int maxSize = 0;
					if(sizeRange != null && sizeRange.length() == 2) {
						minSize = sizeRange.getInt(0);
						maxSize = sizeRange.getInt(1);
					}
					// Pack the range into one int as min*10000+max; the click handler recovers the
					// pair only while max is below 10000. Ranges that are not exactly two elements
					// get -1.
					playerSizeButtons[i].setTag(sizeRange != null && sizeRange.length() == 2 ? (minSize * 10000 + maxSize) : -1);
				}
			}
		} catch (JSONException e) {}
		reloadPlayerSizeButtonState();
	}
	
	//设置玩家人数按钮状态
	private void reloadPlayerSizeButtonState() {
		for(int i=0; i<playerSizeButtons.length; i++) {
			// Re-encode the selection the same way so it can be compared with the packed tags; all
			// becomes 0.
			playerSizeButtons[i].setTextColor(getResources().getColor((selectedMinSize * 10000 + selectedMaxSize) == (int)playerSizeButtons[i].getTag() ? R.color.red_text_color : R.color.text_color));
		}
	}
	
	//设置类别按钮数据
	private void reloadTypeButtonData() {
		try {
			JSONObject playTypeObj = GameConst.settingObj != null && GameConst.settingObj.has("play_type") ? GameConst.settingObj.getJSONObject("play_type") : null;
			// Type keys are taken in the iteration order of the JSON object without sorting, and
			// each button's tag is the integer value stored under its key.
			Iterator<String> it = playTypeObj != null ? playTypeObj.keys() : null;
			for(int i=0; i<typeButtons.length; i++) {
				if(i == 0) {
					typeButtons[i].setVisibility(View.VISIBLE);
					typeButtons[i].setText("全部");
					typeButtons[i].setTag(0);
				} else {
					// Once the keys run out, the remaining buttons get an empty key and are hidden
					// with tag -1.
					String key = (it != null && it.hasNext()) ? it.next() : "";
					typeButtons[i].setVisibility(key != null && key.length() > 0 ? View.VISIBLE : View.GONE);
					typeButtons[i].setText(key != null && key.length() > 0 ? key : "");
					typeButtons[i].setTag(key != null && key.length() > 0 ? playTypeObj.getInt(key) : -1);
				}
			}
		} catch (JSONException e) {}
		reloadTypeButtonState();
	}
	
	//设置类别按钮状态
	private void reloadTypeButtonState() {
		for(int i=0; i<typeButtons.length; i++) {
			typeButtons[i].setTextColor(getResources().getColor(selectedType == (int)typeButtons[i].getTag() ? R.color.red_text_color : R.color.text_color));
		}
	}
	
	/**
	 * Reads the activity's scriptArray field on every call, so reassigning that field in
	 * RefreshData is picked up after notifyDataSetChanged.
	 */
	public class GameScriptGridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return scriptArray != null ? scriptArray.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			try {
				return scriptArray != null ? scriptArray.get(position) : null;
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			try {
				// Items are cast to JSON objects, and this id is what the item click passes to
				// ScriptCreateActivity.
				JSONObject scriptObj = (JSONObject)getItem(position);
				return scriptObj != null && scriptObj.has("id") ? scriptObj.getInt("id") : 0;
			} catch (JSONException e) {
				return 0;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflate a cell and look up its child views once, keeping them in a holder on the
			// view's tag so recycled views skip the lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.script_grid_item, null);
				holder.thumb = (ImageView) convertView.findViewById(R.id.script_thumb);
				holder.played = (ImageView) convertView.findViewById(R.id.script_played);
				holder.name = (TextView) convertView.findViewById(R.id.script_name);
				holder.author = (TextView) convertView.findViewById(R.id.script_author);
				holder.type = (TextView) convertView.findViewById(R.id.script_type);
				holder.playerSize = (TextView) convertView.findViewById(R.id.script_player_size);
				holder.difficulty = (TextView) convertView.findViewById(R.id.script_difficulty);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject scriptObj = (JSONObject)getItem(position);
				if(scriptObj != null) {
					String scriptThumb = scriptObj.has("cover_url") ? scriptObj.getString("cover_url") : "";
					// Loads cover_url into the thumbnail with display options built around the
					// default script thumbnail drawable.
					ImageLoader.getInstance().displayImage(scriptThumb, holder.thumb, App.getOptionsWithDefaultImage(R.drawable.script_thumb_default));
					// The played marker shows only when current_user_played equals 1.
					holder.played.setVisibility((scriptObj.has("current_user_played") && scriptObj.getInt("current_user_played") == 1) ? View.VISIBLE : View.GONE);
					holder.name.setText(scriptObj.has("title") ? scriptObj.getString("title") : "");
					holder.author.setText(scriptObj.has("author_name") ? scriptObj.getString("author_name") : "");
					holder.type.setText(scriptObj.has("type_text") ? scriptObj.getString("type_text") : "");
					// The player count is rendered as, for example, 6人本 for a size of 6, or 0人本
					// when size is missing.
					holder.playerSize.setText(String.format("%d人本", scriptObj.has("size") ? scriptObj.getInt("size") : 0));
					holder.difficulty.setText(scriptObj.has("level_text") ? scriptObj.getString("level_text") : "");
				}
			} catch (JSONException e) {}
			return convertView;
		}

		/**
		 * Caches the child views of one grid cell.
		 */
		class ViewHolder {
			public ImageView thumb;
			public ImageView played;
			public TextView name;
			public TextView author;
			public TextView type;
			public TextView playerSize;
			public TextView difficulty;
		}
	}
}
