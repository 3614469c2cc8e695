/*
 * Shows a horizontal row of up to ten player avatars above a list whose first row is a
 * self-introduction and whose later rows are timeline entries. Picking an avatar calls
 * reloadGameInfo, which stores the selected userId and gameState, updates buttons and
 * highlighting, and sends "game_players" and "timelines" requests through GameConst.subscription.
 * The list changes only when reloadPlayersInfo, setTimelineData or setSelfIntroduction are called
 * with new data. When canEdit allows it, row buttons and dialogs send create, update, destroy and
 * introduction actions over the same subscription. List position n above zero maps to
 * timelineArray index n-1.
 */
package cn.belbelor.spyx.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;

import com.google.gson.JsonObject;

import io.rong.imageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the avatar slots, the add and show-all buttons, and the per-row edit and
 * delete buttons, telling them apart by view id.
 */
public class TimeLineFragment extends Fragment  implements View.OnClickListener {
	/**
	 * Zero means no player is selected, which makes canEdit false and disables the show-all
	 * button.
	 */
	private int userId = 0;
	private String gameState = "";
	private String selfIntroduction = "";
	private Button addTimelineButton;
	private Button showAllTimelineButton;
	private ListView timelineList;
	/**
	 * Slot i always shows playerArray element i, so players past the tenth are never shown.
	 */
	private LinearLayout[] timelinePlayers;
	private HorizontalScrollView playerScroll;

	/**
	 * Ordered player list; its indexes line up with the timelinePlayers slots and with the onClick
	 * player ids.
	 */
	private JSONArray playerArray;
	/**
	 * Timeline entries for the selected user; adapter position n reads element n-1.
	 */
	private JSONArray timelineArray;
	private GameTimeLineAdapter timelineAdapter;
	/**
	 * Holds only the latest edit dialog so a new one can dismiss the old, and so the close and OK
	 * handlers can dismiss it.
	 */
	private AlertDialog editDialog;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);
		
		initView(view);
        return view;
    }

	/**
	 * Array index i must match the player_(i+1) view id, because onClick turns the id back into
	 * index i for playerButtonClicked.
	 */
	private void initView(View view) {
		playerScroll = (HorizontalScrollView) view.findViewById(R.id.player_scroll);
		timelinePlayers = new LinearLayout[10];
		timelinePlayers[0] = (LinearLayout)view.findViewById(R.id.player_1);
		timelinePlayers[0].setOnClickListener(this);
		timelinePlayers[1] = (LinearLayout)view.findViewById(R.id.player_2);
		timelinePlayers[1].setOnClickListener(this);
		timelinePlayers[2] = (LinearLayout)view.findViewById(R.id.player_3);
		timelinePlayers[2].setOnClickListener(this);
		timelinePlayers[3] = (LinearLayout)view.findViewById(R.id.player_4);
		timelinePlayers[3].setOnClickListener(this);
		timelinePlayers[4] = (LinearLayout)view.findViewById(R.id.player_5);
		timelinePlayers[4].setOnClickListener(this);
		timelinePlayers[5] = (LinearLayout)view.findViewById(R.id.player_6);
		timelinePlayers[5].setOnClickListener(this);
		timelinePlayers[6] = (LinearLayout)view.findViewById(R.id.player_7);
		timelinePlayers[6].setOnClickListener(this);
		timelinePlayers[7] = (LinearLayout)view.findViewById(R.id.player_8);
		timelinePlayers[7].setOnClickListener(this);
		timelinePlayers[8] = (LinearLayout)view.findViewById(R.id.player_9);
		timelinePlayers[8].setOnClickListener(this);
		timelinePlayers[9] = (LinearLayout)view.findViewById(R.id.player_10);
		timelinePlayers[9].setOnClickListener(this);
		
		timelineList = (ListView) view.findViewById(R.id.time_line);
		timelineAdapter = new GameTimeLineAdapter();
		timelineList.setAdapter(timelineAdapter);

		addTimelineButton = (Button)view.findViewById(R.id.add_button);
		addTimelineButton.setOnClickListener(this);
		
		showAllTimelineButton = (Button)view.findViewById(R.id.show_all_button);
		showAllTimelineButton.setOnClickListener(this);
	}
	
	public int getSelectedUserId() {return userId;}
	
	/**
	 * True only when a user is selected, that user equals the "gameUserId" stored in the "config"
	 * preferences, and the state is not "over" in any letter case. For example userId 5 with
	 * gameUserId 5 and state "OVER" gives false.
	 */
	public boolean canEdit() {
		int gameUserId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getInt("gameUserId", 0);
		return userId > 0 && userId == gameUserId && !gameState.equalsIgnoreCase("over");
	}
	
	/**
	 * Hides the whole scroll row when the array is null or empty. Each slot is shown only when a
	 * player exists at its index.
	 */
	public void reloadPlayersInfo(JSONArray players) {
		playerArray = players;
		playerScroll.setVisibility(playerArray != null && playerArray.length() > 0 ? View.VISIBLE : View.GONE);
		
		// A JSONException stops the loop at that slot, so later slots keep whatever they showed
		// before.
		try {
			for (int i=0; i<timelinePlayers.length; ++i) {
				JSONObject playerObj = playerArray != null && playerArray.length() > i ? playerArray.getJSONObject(i) : null;
				
				timelinePlayers[i].setVisibility(playerObj != null ? View.VISIBLE : View.GONE);
				if (playerObj == null) continue;
				
				ImageView icon = (ImageView) timelinePlayers[i].findViewWithTag("icon");
				String headUrl = playerObj.has("user_headimgurl") ? playerObj.getString("user_headimgurl") : "";
				ImageLoader.getInstance().displayImage(headUrl, icon, App.getOptions());
				
				TextView name = (TextView) timelinePlayers[i].findViewWithTag("name");
				// Shows actor_name if present, otherwise user_name, otherwise blank.
				name.setText(playerObj.has("actor_name") ? playerObj.getString("actor_name") : (playerObj.has("user_name") ? playerObj.getString("user_name") : ""));
			}
		} catch (JSONException e) {}
	}
	
	/**
	 * The fields are stored first because canEdit and the highlight loop read them. Exactly one of
	 * the add and show-all buttons is visible at a time.
	 */
	public void reloadGameInfo(int userId, String gameState) {
		this.userId = userId;
		this.gameState = gameState;
		
		if (timelineAdapter != null) {
			timelineAdapter.notifyDataSetChanged();
		}
		if (addTimelineButton != null) {
			addTimelineButton.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
		}
		if (showAllTimelineButton != null) {
			showAllTimelineButton.setVisibility(!canEdit() ? View.VISIBLE : View.GONE);
			showAllTimelineButton.setEnabled(userId > 0);
		}
		
		// Asks for fresh players and timelines on every selection. The list changes only when the
		// matching setters are called with the results.
		ActionGamePlayers();
		ActionUserTimeline();
		
		try {
			// Draws the selected border and text color on the slot whose user_id equals the new
			// userId, and normal styling on every other filled slot.
			for (int i=0; timelinePlayers != null && i<timelinePlayers.length; ++i) {
				JSONObject playerObj = playerArray != null && playerArray.length() > i ? playerArray.getJSONObject(i) : null;
				if (playerObj == null) continue;
				boolean isSelected = playerObj.has("user_id") && playerObj.getInt("user_id") == userId;
				((ImageView)timelinePlayers[i].findViewWithTag("icon")).setBackgroundResource(isSelected ? R.drawable.actor_border_selected : R.drawable.actor_border_normal);
				((TextView)timelinePlayers[i].findViewWithTag("name")).setTextColor(getResources().getColor(isSelected ? R.color.text_color : R.color.text_tips_color));
			}
		} catch (JSONException e) {}

	}
	
	public void setSelfIntroduction(String introduction) {
		this.selfIntroduction = introduction != null ? introduction : "";
		timelineAdapter.notifyDataSetChanged();
	}
	
	public void setTimelineData(JSONArray timelines) {	
		timelineArray = timelines;
		timelineAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A slot with no player or no user_id passes 0, which clears the selection and turns off
	 * editing.
	 */
	private void playerButtonClicked(int index) {
		try {
			JSONObject playerObj = playerArray != null && playerArray.length() > index ? playerArray.getJSONObject(index) : null;
			reloadGameInfo(playerObj != null && playerObj.has("user_id") ? playerObj.getInt("user_id") : 0, gameState);
		} catch (JSONException e) {}
	}

	@Override
    public void onClick(View v) {
		// The edit and delete buttons carry their adapter position as the tag. The add button
		// passes -1, which opens the edit dialog for a new timeline.
		switch (v.getId()) {
			case R.id.player_1:
				playerButtonClicked(0);
				break;
			case R.id.player_2:
				playerButtonClicked(1);
				break;
			case R.id.player_3:
				playerButtonClicked(2);
				break;
			case R.id.player_4:
				playerButtonClicked(3);
				break;
			case R.id.player_5:
				playerButtonClicked(4);
				break;
			case R.id.player_6:
				playerButtonClicked(5);
				break;
			case R.id.player_7:
				playerButtonClicked(6);
				break;
			case R.id.player_8:
				playerButtonClicked(7);
				break;
			case R.id.player_9:
				playerButtonClicked(8);
				break;
			case R.id.player_10:
				playerButtonClicked(9);
				break;
			case R.id.add_button:
				ShowTimeLineEditDialog(-1);
				break;
			case R.id.show_all_button:
				ShowAllTimeline();
				break;
			case R.id.edit:
				ShowTimeLineEditDialog((int)v.getTag());
				break;
			case R.id.delete:
				ShowTimeLineDeleteDialog((int)v.getTag());
				break;
		}
	}
	
	
	/**
	 * Requests the timelines of the currently selected userId. Nothing happens when there is no
	 * subscription.
	 */
	private void ActionUserTimeline() {
		if (GameConst.subscription != null) {
			JsonObject params = new JsonObject();
			params.addProperty("user_id", userId);
			GameConst.subscription.perform("timelines", params);
		}
	}
	
	private void ActionGamePlayers() {
		if (GameConst.subscription != null) {
			GameConst.subscription.perform("game_players");
		}
	}

	
	
	/**
	 * Positions 1 to timelineArray.length() resolve to element pos-1. Any other position leaves
	 * timelineId at 0. The destroy request is sent only from the confirm button.
	 */
	public void ShowTimeLineDeleteDialog(int pos) {
		try {
			JSONObject timelineObj = pos >= 1 && pos <= timelineArray.length() ? timelineArray.getJSONObject(pos-1) : null;
			final int timelineId = timelineObj != null && timelineObj.has("id") ? timelineObj.getInt("id") : 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("删除时间线");
			builder.setMessage("您真的要删除这条时间线吗？");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					DestroyTimeline(timelineId);
				}
			});
			builder.create().show();
		} catch (JSONException e) {}
	}
	
	/**
	 * pos 0 edits the self-introduction, pos 1 and up edits the existing entry at index pos-1, and
	 * -1 (from the add button) creates an entry with timelineId 0.
	 */
	public void ShowTimeLineEditDialog(int pos) {
		try {
			// Closes any dialog still open, because the editDialog field can only track one.
			if (editDialog != null && editDialog.isShowing()) editDialog.dismiss();
			
			// For pos 0 or -1 the range test fails before length() is read, so timelineArray is
			// not touched.
			JSONObject timelineObj = pos >= 1 && pos <= timelineArray.length() ? timelineArray.getJSONObject(pos-1) : null;			
			final int timelineId = timelineObj != null && timelineObj.has("id") ? timelineObj.getInt("id") : 0;
			String desc = timelineObj != null && timelineObj.has("desc") ? timelineObj.getString("desc") : "";
			String time = timelineObj != null && timelineObj.has("time") ? timelineObj.getString("time") : "";
			
			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View editView = LayoutInflater.from(getActivity()).inflate(R.layout.ui_dialog_timeline_edit, null);
			// Two background variants: the first for the introduction, the second for timeline
			// entries.
			editView.findViewById(R.id.dialog_bg_1).setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
			editView.findViewById(R.id.dialog_bg_2).setVisibility(pos == 0 ? View.GONE : View.VISIBLE);
			editView.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (editDialog != null && editDialog.isShowing()) 
                		editDialog.dismiss();
                }
             });
			((TextView)editView.findViewById(R.id.dialog_title)).setText(pos == 0 ? "编辑自我介绍" : "编辑时间线");
			final TimePicker timePicker = (TimePicker)editView.findViewById(R.id.time_picker);
			timePicker.setVisibility(pos != 0 ? View.VISIBLE : View.GONE);
			timePicker.setIs24HourView(true);
			// Fills the picker from a stored "HH:mm:ss" time. For example "08:30:00" splits into 8
			// and 30. A missing or unparsable time falls back to 00:00.
			try {
				if (pos > 0 && time.length() > 0) {
					String hm[] = time.split(":");
					timePicker.setCurrentHour(Integer.parseInt(hm[0]));
					timePicker.setCurrentMinute(Integer.parseInt(hm[1]));
				} else {
					timePicker.setCurrentHour(0);
					timePicker.setCurrentMinute(0);
				}
			} catch (Exception e) {
				timePicker.setCurrentHour(0);
				timePicker.setCurrentMinute(0);
			}
			final EditText contentEdit = (EditText)editView.findViewById(R.id.content);
			contentEdit.setText(pos == 0 ? selfIntroduction : desc);
			// Hides the keyboard and closes the dialog before sending. Empty text sends nothing.
			// The time is always saved with zero seconds, so 8 and 5 become "08:05:00".
			editView.findViewById(R.id.dialog_ok).setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
					if (editDialog != null && editDialog.isShowing()) 
						editDialog.dismiss();
					String desc = contentEdit.getText() != null ? contentEdit.getText().toString() : "";
					String time = String.format("%02d:%02d:00", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					if (desc.length() > 0) {
						if (pos == 0) {
							UpdateSelfIntroduction(desc);
						} else {
							CreateOrUpdateTimeline(timelineId, time, desc);
						}
					}
				}
			 });

		
			// The custom layout is set on the window after show(), replacing the builder's default
			// content.
			editDialog = builder.create();
			editDialog.show();
			editDialog.getWindow().setContentView(editView);
			// Clearing this flag lets the EditText in the replaced content bring up the soft
			// keyboard.
			editDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		} catch (JSONException e) {}
	}
	
	private void UpdateSelfIntroduction(String introduction) {
		if (GameConst.subscription != null) {
			JsonObject params = new JsonObject();
			params.addProperty("introduction", introduction);
			GameConst.subscription.perform("set_introduction", params);
		}
	}
	
	/**
	 * A positive id sends "update_timeline" with timeline_id. Zero sends "create_timeline" without
	 * it.
	 */
	private void CreateOrUpdateTimeline(int timelineId, String time, String desc) {
		if (GameConst.subscription != null) {
			JsonObject params = new JsonObject();
			params.addProperty("time", time);
			params.addProperty("desc", desc);
			if (timelineId > 0)
				params.addProperty("timeline_id", timelineId);
			GameConst.subscription.perform(timelineId > 0 ? "update_timeline" : "create_timeline", params);
		}
	}
	
	private void DestroyTimeline(int timelineId) {
		if (GameConst.subscription != null) {
			JsonObject params = new JsonObject();
			params.addProperty("timeline_id", timelineId);
			GameConst.subscription.perform("destroy_timeline", params);
		}
	}
	
	/**
	 * Sends a request with no parameters; this is reached only when the show-all button is
	 * visible, which means canEdit is false.
	 */
	private void ShowAllTimeline() {
		if (GameConst.subscription != null) {
			GameConst.subscription.perform("all_timelines");
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

	/**
	 * Row 0 is always present for the self-introduction, and rows 1 to n hold the timeline
	 * entries.
	 */
	public class GameTimeLineAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() {
			// An empty or null timeline array still yields one row, the introduction.
			return 1 + (timelineArray != null ? timelineArray.length() : 0);
		}

		@Override
		public Object getItem(int pos) {
			// Row 0 has no item. A row past the end of timelineArray, or a parse failure, also
			// returns null.
			if (pos == 0) return null;
			try {
				return timelineArray != null && timelineArray.length() >= pos ? timelineArray.getJSONObject(pos-1) : null;
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Views are recycled, so the click listeners are attached once at inflation, but tags and
		 * visibility are reset on every bind.
		 */
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.timeline_list_item, null);
				holder.detail = (TextView)convertView.findViewById(R.id.detail);
				holder.time = (TextView)convertView.findViewById(R.id.time);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.content = (TextView)convertView.findViewById(R.id.content);
				holder.edit = (ImageButton)convertView.findViewById(R.id.edit);
				holder.edit.setOnClickListener(TimeLineFragment.this);
				holder.delete = (ImageButton)convertView.findViewById(R.id.delete);
				holder.delete.setOnClickListener(TimeLineFragment.this);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.detail.setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
			holder.time.setVisibility(pos > 0 ? View.VISIBLE : View.GONE);
			holder.name.setVisibility(pos > 0 ? View.VISIBLE : View.GONE);
			holder.content.setVisibility(pos > 0 ? View.VISIBLE : View.GONE);
			// The edit button can appear on row 0, to edit the introduction. Delete appears only
			// on timeline rows, never row 0.
			holder.edit.setVisibility(canEdit() ? View.VISIBLE : View.GONE);
			// The position tag is what onClick passes to the dialogs, so it must be refreshed for
			// each recycled row.
			holder.edit.setTag(pos);
			holder.delete.setVisibility(pos > 0 && canEdit() ? View.VISIBLE : View.GONE);
			holder.delete.setTag(pos);
			
			if (pos == 0) {
				// An editor with an empty introduction sees a prompt to edit it. Anyone else sees
				// the text, which may be empty.
				holder.detail.setText(canEdit() && selfIntroduction.length() == 0 ? "编辑自我介绍" : selfIntroduction);
			} else {
				JSONObject timelineObj = (JSONObject)getItem(pos); 
			
				if (timelineObj != null) {
					try {
						// Keeps only hours and minutes, so "08:30:00" displays as "08:30". A
						// missing time shows "00:00".
						holder.time.setText(timelineObj.has("time") ? timelineObj.getString("time").substring(0, 5) : "00:00");
						holder.name.setText(timelineObj.has("actor_name") ? timelineObj.getString("actor_name") : "");
						holder.content.setText(timelineObj.has("desc") ? timelineObj.getString("desc") : "");
					} catch (JSONException e) {
						
					}
				}
			}
			
			return convertView;
		}
		
		/**
		 * Caches the row's child views so a recycled row skips the findViewById lookups.
		 */
		class ViewHolder
		{
			public TextView detail;
			public TextView time;
			public TextView name;
			public TextView content;
			public ImageButton edit;
			public ImageButton delete;
		}

	}
}
