/*
 * Shows a game's clue cards ("proofs") in a swipeable pager, with two bottom bars. In category
 * mode (bottomViewType 0) reloadProofData merges the clues from every menu and shows either the
 * public ones or the current user's private ones. In action mode (1) reloadProofMenu shows one
 * menu's clues together with a search button and a per-search point cost. Both reload paths
 * rebuild proofArray, notify the adapter, call the page-change listener directly and then
 * recompute the empty label and the arrows. Taps on the bar buttons and on the in-page buttons
 * send named commands with a JsonObject payload through GameConst.subscription.
 */
package cn.belbelor.spyx.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;

import com.google.gson.JsonObject;

import io.rong.imageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the click listener for the toolbar buttons and for the buttons inside
 * each pager page. onClick tells them apart by view id.
 */
public class ProofFragment extends Fragment implements View.OnClickListener {
	private ViewPager proofPager;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private LinearLayout bottomCategoryView;
	private Button publicProofButton;
	private Button privateProofButton;
	private LinearLayout bottomActionView;
	private ImageButton backButton;
	private TextView noProof;
	private TextView unitAPText;
	private TextView totalAPText;
	private Button searchButton;

	/**
	 * The single menu last passed to reloadProofMenu. Search and getSelectedMenuId read its "id",
	 * and the per-use cost comes from its "point".
	 */
	private JSONObject proofMenu;
	/**
	 * The list shown right now. The adapter reads this field live for both the count and the page
	 * content, so it must be replaced before notifyDataSetChanged is called.
	 */
	private JSONArray proofArray = null;
	/**
	 * Kept so that the public/private toggle can rebuild the lists without the caller supplying
	 * the menus again.
	 */
	private JSONArray proofMenuArray;
	private ProofPagerAdapter proofPagerAdapter;
	private ViewPager.OnPageChangeListener proofPageChangeListener;

	/**
	 * 0 shows the category bar; 1 shows the action bar and the back button. Any other value hides
	 * both bars and the back button.
	 */
	private int bottomViewType = 0;
	private int selectedProofType = 1; // 查看的证物类型: 1 公共证物, 2 私有证物
	/**
	 * Ids of proofs whose page has been selected. A page shows the "new" badge while its id is
	 * missing from this list. Ids are added without a duplicate check, and a proof without an id
	 * adds 0.
	 */
	private ArrayList<Integer> oldIds = new ArrayList<Integer>();

	private int unitPoint;
	/**
	 * Only the latest password dialog is held here; opening a new one dismisses the previous one
	 * first.
	 */
	private AlertDialog pwdDialog;
	
	/**
	 * initView reads bottomViewType, so a value set earlier through showBottomViewType takes
	 * effect when the view is created.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_proof, container, false);		
		this.initView(view);
		
		return view;
	}
	
	private void initView(View view) {
		backButton = (ImageButton) view.findViewById(R.id.back_button);
		backButton.setVisibility(bottomViewType == 1 ? View.VISIBLE : View.GONE);
		backButton.setOnClickListener(this);
		
		noProof = (TextView) view.findViewById(R.id.no_proof);
		
		proofPager = (ViewPager)view.findViewById(R.id.proof_pager);
		// ViewPager raises limits below 1 to its default of 1, so neighbouring pages are still
		// built.
		proofPager.setOffscreenPageLimit(0);
		proofPagerAdapter = new ProofPagerAdapter();
		proofPager.setAdapter(proofPagerAdapter);
		// Updates the arrows and records the selected proof's id as seen. The reload methods also
		// call it directly, so the page shown after a reload is marked as seen.
		proofPageChangeListener = new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				previousButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
				// For example, with 3 pages at position 2 the previous arrow shows and the next
				// arrow hides; with 1 page both arrows hide.
				nextButton.setVisibility(position < proofPager.getAdapter().getCount() - 1 ? View.VISIBLE : View.GONE);

				try {
					// An out-of-range position throws JSONException, which is swallowed after the
					// arrows have already been updated.
					JSONObject proof = proofArray != null ? proofArray.getJSONObject(position) : null;
					int proofId = 0;
					if (proof != null && proof.has("id")) {
						proofId = proof.getInt("id");
					}
					oldIds.add(proofId);
					
				} catch (JSONException e) {}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		};
		proofPager.addOnPageChangeListener(proofPageChangeListener);		
		
		// The listener above uses previousButton and nextButton, so both must be assigned before
		// any page selection can fire.
		previousButton = (ImageButton)view.findViewById(R.id.previous_button);
		previousButton.setOnClickListener(this);
		
		nextButton = (ImageButton)view.findViewById(R.id.next_button);
		nextButton.setOnClickListener(this);
		
		bottomCategoryView = (LinearLayout)view.findViewById(R.id.category_view);
		bottomCategoryView.setVisibility(bottomViewType == 0 ? View.VISIBLE : View.GONE);
		
		publicProofButton = (Button)view.findViewById(R.id.public_proof_button);
		publicProofButton.setOnClickListener(this);
		
		privateProofButton = (Button)view.findViewById(R.id.private_proof_button);
		privateProofButton.setOnClickListener(this);
		
		bottomActionView = (LinearLayout)view.findViewById(R.id.action_view);
		bottomActionView.setVisibility(bottomViewType == 1 ? View.VISIBLE : View.GONE);
		
		unitAPText = (TextView)view.findViewById(R.id.unit_ap);
		totalAPText = (TextView)view.findViewById(R.id.total_ap);
		searchButton = (Button)view.findViewById(R.id.search_button);
		searchButton.setOnClickListener(this);
	}
	
	/**
	 * Walks each menu's "clue_tpls", tags every clue with its menu title and the matching actor's
	 * name, then sorts it. A clue with is_public == 1 goes to publicArray; otherwise it goes to
	 * privateArray only if it belongs to the current user, and other players' private clues are
	 * dropped. If the category bar is hidden, both lists stay empty and the pager empties. Any
	 * JSONException stops the method before the pager is updated. getActivity() must be non-null
	 * and initView must already have run.
	 */
	public void reloadProofData(JSONArray proofMenuArray, JSONArray actorJSONArray) {
		try {

			this.proofMenuArray = proofMenuArray;
			
			// Defaults to 0. In that case a non-public clue with no user_id (userId 0) counts as
			// the user's private clue.
			int gameUserId = getActivity()
					.getSharedPreferences("config", Context.MODE_PRIVATE)
					.getInt("gameUserId", 0);
			
			JSONArray publicArray = new JSONArray();
			JSONArray privateArray = new JSONArray();
			
			if (bottomCategoryView.getVisibility() == View.VISIBLE) {
				JSONObject proofMenu;
				JSONArray proofArray;
				for (int i = 0; this.proofMenuArray != null && i < this.proofMenuArray.length(); i++) {
					proofMenu = this.proofMenuArray.getJSONObject(i);
					if (proofMenu != null && proofMenu.has("clue_tpls")) {
						proofArray = proofMenu.getJSONArray("clue_tpls");
					} else {
						proofArray = null;
					}
					
					JSONObject proof;
					for (int j = 0; proofArray != null && j < proofArray.length(); j++) {
						proof = proofArray.getJSONObject(j);
						// put writes into the caller's own objects. A later call with a null actor
						// array therefore still finds the actor_name stored by an earlier call.
						proof.put("menu_name", proofMenu.has("title") ? proofMenu.getString("title") : "");
						
						int userId = (proof != null && proof.has("user_id")) ? proof
								.getInt("user_id") : 0;
						for (int k = 0; actorJSONArray != null
								&& k < actorJSONArray.length(); k++) {
							JSONObject actor = actorJSONArray.getJSONObject(k);
							if (userId > 0 && actor.has("user_id")
									&& actor.getInt("user_id") == userId) {
								// The first actor whose user_id matches wins. A clue with userId 0
								// never gets an actor_name from this loop.
								proof.put(
										"actor_name",
										actor.has("actor_name") ? actor
												.getString("actor_name") : "");
								break;
							}
						}
						
						boolean isPublic = proof != null && proof.has("is_public") && proof.getInt("is_public") == 1;
						if (isPublic) {
							publicArray.put(proof);
						} else if (userId == gameUserId) {
							privateArray.put(proof);
						}
					}
				}
			}
			
			// 1 selects the public list; any other value selects the private list.
			this.proofArray = (selectedProofType == 1) ? publicArray : privateArray;
			
			proofPagerAdapter.notifyDataSetChanged();
			// Called by hand so that the arrows match the new count and the current proof is
			// recorded in oldIds.
			proofPageChangeListener.onPageSelected(proofPager.getCurrentItem());
			
			// With a count of 0 the "no proof" label shows and both arrows hide.
			noProof.setVisibility(proofPager.getAdapter().getCount() > 0 ? View.GONE : View.VISIBLE);
			previousButton.setVisibility(proofPager.getAdapter().getCount() > 0 && proofPager.getCurrentItem() > 0 ? View.VISIBLE : View.GONE);
			nextButton.setVisibility(proofPager.getAdapter().getCount() > 0 && proofPager.getCurrentItem() < proofPager.getAdapter().getCount() - 1 ? View.VISIBLE : View.GONE);
			
			reloadActionButtonState();
			
		} catch (JSONException e) {
		}
	}

	/**
	 * Action-mode counterpart of reloadProofData for a single menu. It keeps a clue if it is
	 * public or belongs to the current user, and it mutates the clue objects in the same way.
	 * Unlike reloadProofData it does not refresh the toggle button styling.
	 */
	public void reloadProofMenu(JSONObject proofMenu, JSONArray actorJSONArray) {
		try {
			
			this.proofMenu = proofMenu;
			unitPoint = (this.proofMenu != null && this.proofMenu.has("point")) ?  this.proofMenu.getInt("point") : 0;
			// For example, "point": 5 gives the label "每次5点" (5 points each time). A missing point
			// gives 0.
			unitAPText.setText(String.format("每次%d点", unitPoint));
			
			int gameUserId = getActivity()
					.getSharedPreferences("config", Context.MODE_PRIVATE)
					.getInt("gameUserId", 0);
			
			// The list is cleared before the visibility check, so when the action bar is hidden
			// the pager shows nothing.
			proofArray = new JSONArray();
			
			if (bottomActionView.getVisibility() == View.VISIBLE) {
				JSONArray array;
				if (proofMenu != null && proofMenu.has("clue_tpls")) {
					array = proofMenu.getJSONArray("clue_tpls");
				} else {
					array = null;
				}
				
				JSONObject proof;
				for (int i = 0; array != null && i < array.length(); i++) {
					proof = array.getJSONObject(i);
					proof.put("menu_name", proofMenu.has("title") ? proofMenu.getString("title") : "");
					
					int userId = (proof != null && proof.has("user_id")) ? proof
							.getInt("user_id") : 0;
					for (int j = 0; actorJSONArray != null
							&& j < actorJSONArray.length(); j++) {
						JSONObject actor = actorJSONArray.getJSONObject(j);
						if (userId > 0 && actor.has("user_id")
								&& actor.getInt("user_id") == userId) {
							proof.put(
									"actor_name",
									actor.has("actor_name") ? actor
											.getString("actor_name") : "");
							break;
						}
					}
					
					boolean isPublic = proof != null && proof.has("is_public") && proof.getInt("is_public") == 1;
					if (isPublic || userId == gameUserId) {
						proofArray.put(proof);
					}
				}
			}
			
			proofPagerAdapter.notifyDataSetChanged();
			proofPageChangeListener.onPageSelected(proofPager.getCurrentItem());
			
			noProof.setVisibility(proofPager.getAdapter().getCount() > 0 ? View.GONE : View.VISIBLE);
			previousButton.setVisibility(proofPager.getAdapter().getCount() > 0 && proofPager.getCurrentItem() > 0 ? View.VISIBLE : View.GONE);
			nextButton.setVisibility(proofPager.getAdapter().getCount() > 0 && proofPager.getCurrentItem() < proofPager.getAdapter().getCount() - 1 ? View.VISIBLE : View.GONE);
			
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Shows the remaining points; for example, 12 gives "剩余12点".
	 */
	public void reloadAPCount(int value) {
		totalAPText.setText(String.format("剩余%d点", value));
		
	}
	
	/**
	 * Returns 0 when no menu has been loaded, when it has no id, or when the id cannot be read as
	 * an int.
	 */
	public int getSelectedMenuId() {
		try {
			return (proofMenu != null && proofMenu.has("id")) ? proofMenu.getInt("id") : 0;
			
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * Safe to call before onCreateView. The null checks skip views that do not exist yet, and
	 * initView applies the stored value later.
	 */
	public void showBottomViewType(int value) {
		bottomViewType = value;
		
		if (bottomCategoryView != null) {
			bottomCategoryView.setVisibility(bottomViewType == 0 ? View.VISIBLE : View.GONE);
		}
		if (bottomActionView != null) {
			bottomActionView.setVisibility(bottomViewType == 1 ? View.VISIBLE : View.GONE);
		}
		if (backButton != null) {
			backButton.setVisibility(bottomViewType == 1 ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * The back button sends menu id 0. Nothing is sent while GameConst.subscription is null; the
	 * same holds for every Action method.
	 */
	private void ActionEnterClueMenu(int proofMenuId) {
		if (GameConst.subscription != null) {
			JsonObject data = new JsonObject();
			data.addProperty("clue_menu_id", proofMenuId);
			GameConst.subscription.perform("enter_clue_menu", data);
		}
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back_button:
				ActionEnterClueMenu(0);
				break;
	
			case R.id.previous_button:
				// Clamped at the first page.
				int current = proofPager.getCurrentItem() - 1;
				proofPager.setCurrentItem(current < 0 ? 0 : current, true);
				break;
	
			case R.id.next_button:
				current = proofPager.getCurrentItem() + 1;
				proofPager.setCurrentItem(current > proofPager.getAdapter().getCount() - 1 ? proofPager.getAdapter().getCount() - 1 : current, true);
				break;
	
			case R.id.public_proof_button:
				selectedProofType = 1;
				// Passes null actors, so the actor names come from those already stored on the
				// shared clue objects.
				reloadProofData(proofMenuArray, null);
				// This also runs when reloadProofData stops early on a JSONException, so the
				// toggle styling still follows selectedProofType.
				reloadActionButtonState();
				break;
				
			case R.id.private_proof_button:
				selectedProofType = 2;
				reloadProofData(proofMenuArray, null);
				reloadActionButtonState();
				break;
				
			// The tag holds the page position set in instantiateItem. A position beyond the
			// current list yields proof id 0.
			case R.id.public_button:
				try {
					int position = (Integer) view.getTag();
					JSONObject proof = (proofArray != null && proofArray.length() > position) ? proofArray.getJSONObject(position) : null;
					int proofId = (proof != null && proof.has("id")) ? proof.getInt("id") : 0;
					
					ActionPublicProof(proofId);
					
				} catch (JSONException e) {
				}
				
				break;
				
			case R.id.open_button:
			    try {
			    	int position = (Integer) view.getTag();
					JSONObject proof = (proofArray != null && proofArray.length() > position) ? proofArray.getJSONObject(position) : null;
					// A clue with need_password == 1 asks for the password first; otherwise it is
					// unlocked with an empty password.
					boolean needPassword = proof != null && proof.has("need_password") && proof.getInt("need_password") == 1;
					int proofId = (proof != null && proof.has("id")) ? proof.getInt("id") : 0;
					
					if (needPassword) {
						ShowProofPasswordDialog(proofId);
					} else {
						ActionOpenProof(proofId, "");
					}
			    } catch (JSONException e) {
				}
	
				break;
				
			case R.id.search_button:
				try {
					ActionSearchProof(proofMenu != null && proofMenu.has("id") ? proofMenu.getInt("id") : 0);
				} catch (JSONException e) {
				}
				break;
	
		}

	}
	
	/**
	 * Only the button that is both enabled and selected gets the brown border and white text; the
	 * other gets the normal border and the text colour.
	 */
	private void reloadActionButtonState() {
		publicProofButton.setBackgroundResource((publicProofButton.isEnabled() && selectedProofType == 1) ? R.drawable.normal_brown_border : R.drawable.normal_button_border);
		publicProofButton.setTextColor((publicProofButton.isEnabled() && selectedProofType == 1) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.text_color));
		       
		privateProofButton.setBackgroundResource((privateProofButton.isEnabled() && selectedProofType == 2) ? R.drawable.normal_brown_border : R.drawable.normal_button_border);
		privateProofButton.setTextColor((privateProofButton.isEnabled() && selectedProofType == 2) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.text_color));
	}
	
	private void ActionPublicProof(int proofId) {
		if (GameConst.subscription != null) {
			JsonObject data = new JsonObject();
			data.addProperty("clue_tpl_id", proofId);
			GameConst.subscription.perform("public_clue_tpl", data);
		}
	}
	
	/**
	 * The content view is set on the window after show(), which replaces the builder's default
	 * layout. Clearing FLAG_ALT_FOCUSABLE_IM lets the EditText bring up the soft keyboard.
	 */
	public void ShowProofPasswordDialog(final int proofId) {
		if (pwdDialog != null && pwdDialog.isShowing()) {
			pwdDialog.dismiss();
		}

		final InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(
				getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View convertView = inflater.inflate(
				R.layout.ui_dialog_search_proof_password, null);

		ImageButton closeButton = (ImageButton) convertView
				.findViewById(R.id.dialog_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pwdDialog != null && pwdDialog.isShowing()) {
					pwdDialog.dismiss();
				}
			}
		});

		final EditText pwdEdit = (EditText) convertView
				.findViewById(R.id.content);
		pwdEdit.setText("");

		Button btnOk = (Button) convertView.findViewById(R.id.dialog_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The keyboard is hidden through the field's window token before the dialog is
				// dismissed.
				imm.hideSoftInputFromWindow(pwdEdit.getWindowToken(), 0);

				if (pwdDialog != null && pwdDialog.isShowing()) {
					pwdDialog.dismiss();
				}

				// An empty entry reaches ActionOpenProof, which then sends no "password" key.
				String value = pwdEdit.getText().toString();
				ActionOpenProof(proofId, value);
			}
		});

		pwdDialog = builderSingle.create();
		pwdDialog.show();
		pwdDialog.getWindow().setContentView(convertView);
		pwdDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	private void ActionOpenProof(int proofId, String password) {
		if (GameConst.subscription != null) {
			JsonObject data = new JsonObject();
			data.addProperty("clue_tpl_id", proofId);
			// A null or empty password omits the key entirely rather than sending an empty string.
			if (password != null && password.length() > 0) {
				data.addProperty("password", password);
			}
			GameConst.subscription.perform("unlock_clue_tpl", data);
		}
	}
	
	private void ActionSearchProof(int proofMenuId) {
		if (GameConst.subscription != null) {
			JsonObject data = new JsonObject();
			data.addProperty("clue_menu_id", proofMenuId);
			GameConst.subscription.perform("search_clue_tpl", data);
		}
	}
	
	/**
	 * Builds one page per entry in proofArray. All state is read from the enclosing fragment, so
	 * the pages follow whichever list was assigned last.
	 */
	private class ProofPagerAdapter extends PagerAdapter {
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public int getCount() {
			return proofArray != null ? proofArray.length() : 0;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent, so any layout params on the item's root are not applied.
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.proof_page_item, null);
			TextView proofIndex = (TextView) view.findViewById(R.id.proof_index);
			TextView proofTitle = (TextView) view.findViewById(R.id.proof_title);
			Button publicButton = (Button) view.findViewById(R.id.public_button);
			publicButton.setOnClickListener(ProofFragment.this);
			Button openButton = (Button) view.findViewById(R.id.open_button);
			openButton.setOnClickListener(ProofFragment.this);
			
			ImageView proofImage = (ImageView) view.findViewById(R.id.proof_image);
			ImageView proofNew = (ImageView) view.findViewById(R.id.proof_new);
			TextView proofContent = (TextView) view.findViewById(R.id.proof_content);

			try {
				// For example, position 0 of 3 pages shows "1/3".
				proofIndex.setText(String.format("%d/%d",
						position + 1, getCount()));

				JSONObject proof = (proofArray != null) ? proofArray.getJSONObject(position) : null;
				if (proof != null) {
					int gameUserId = getActivity()
							.getSharedPreferences("config", Context.MODE_PRIVATE)
							.getInt("gameUserId", 0);
					
					int userId = (proof.has("user_id")) ? proof.getInt("user_id") : 0;
					boolean isPublic = (proof.has("is_public")) ? proof.getInt("is_public") == 1 : false;
					boolean isLocked = (proof.has("is_locked")) ? proof.getInt("is_locked") == 1 : false;
					String actorName = proof.has("actor_name") ? proof.getString("actor_name") : "";
					String menuName = proof.has("menu_name") ? proof.getString("menu_name") : "";
					
					// Reads "found in <menu> by <actor>". The line is hidden for clues with no
					// owner.
					proofTitle.setText(String.format("%s在%s发现的", actorName, menuName));
					proofTitle.setVisibility(userId > 0 ? View.VISIBLE : View.GONE);
					publicButton.setTag(position);
					// The publish button appears only on the user's own clues that are neither
					// public nor locked.
					publicButton.setVisibility(userId == gameUserId && !isPublic && !isLocked ? View.VISIBLE : View.GONE);
					
					openButton.setTag(position);
					// The open button appears only on locked clues.
					openButton.setVisibility(isLocked ? View.VISIBLE : View.GONE);
					
					String thumbnail = proof.has("thumb") ? proof.getString("thumb") : "";
					ImageLoader.getInstance().displayImage(thumbnail, proofImage, App.getOptionsWithDefaultImage(R.drawable.proof_thumb_default));
					// The badge shows when the id is not in oldIds. A proof with no id is checked
					// as 0, the same value onPageSelected records for such proofs.
					proofNew.setVisibility((oldIds.indexOf(proof.has("id") ? proof.getInt("id") : 0) < 0) ? View.VISIBLE : View.GONE);
					
					proofContent.setText(proof.has("title") ? proof.getString("title") : "");
				}
				
			} catch (JSONException e) {
			}

			container.addView(view);
			
			return view;
		}

		@Override
		public int getItemPosition(Object object) {			
			// POSITION_NONE makes notifyDataSetChanged discard every existing page. The rebuilt
			// pages then carry the new content, index text and button tags for the current
			// proofArray.
			return POSITION_NONE;
		}

	}
}
