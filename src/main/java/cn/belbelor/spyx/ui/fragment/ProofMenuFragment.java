/*
 * Shows the proof menus of a game as a grid with pull-to-refresh and an AP counter, and lets the
 * player enter one menu. Pulling down sends a clue_menus action, and reloadProofMenu, which the
 * host feeds with menus and clue records, stops the refresh spinner, keeps only visible menus and
 * adds derived counts to each. The grid adapter reads those derived fields from proofMenuArray,
 * the state the fragment and its adapter share, and a tap checks the lock and capacity before
 * sending enter_clue_menu with the menu id. The public reload methods write to views, so they need
 * onCreateView to have run first.
 */
package cn.belbelor.spyx.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.utils.NToast;

import com.google.gson.JsonObject;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrFrameLayout;

import io.rong.imageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the filtered menu list that the adapter and the click handler read, so both see the same
 * positions.
 */
public class ProofMenuFragment extends Fragment {

    private PtrClassicFrameLayout menuRefreshView;
    private GridView proofMenuGrid;
    private ProofMenuGridAdapter proofMenuAdapter;
    private TextView apCountText;

    private JSONArray proofMenuArray;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_proof_menu, container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {
        menuRefreshView = (PtrClassicFrameLayout) view.findViewById(R.id.menu_refresh_view);
        menuRefreshView.setLastUpdateTimeRelateObject(this);
        // Only pull-down is used; refreshComplete is called in reloadProofMenu, so the header
        // spins until new menu data is pushed in.
        menuRefreshView.setPtrHandler(new PtrDefaultHandler2() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                ProofMenuFragment.this.ActionClueMenu();
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
            }
        });

        proofMenuGrid = (GridView) view.findViewById(R.id.proof_menu_grid);
        proofMenuAdapter = new ProofMenuGridAdapter();
        proofMenuGrid.setAdapter(proofMenuAdapter);
        // The id argument comes from ProofMenuGridAdapter.getItemId, which is the menu's id field,
        // and it is what gets sent to the server.
        proofMenuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject info = (JSONObject)parent.getAdapter().getItem(position);
                    // current_user_count is not server data but the count added in
                    // reloadProofMenu.
                    int currentNumber = info.has("current_user_count") ? info.getInt("current_user_count") : 0;
                    int size = info.has("size") ? info.getInt("size") : 0;
                    boolean searchable = info != null && info.has("searchable") && info.getInt("searchable") == 1;

                    if(!searchable){
                        NToast.shortToast(getActivity(), "房间被锁住了！");
                    }else {
                        // A size of 0 or less means no limit; with size 4 and 4 users the
                        // room-full toast shows, and with 3 users the player enters.
                        if(size <= 0 || currentNumber < size) {
                            ActionEnterClueMenu((int)id);
                        }else{
                            NToast.shortToast(getActivity(), "房间已满！");
                        }
                    }
                } catch (JSONException e) {
                }
            }
        });

        apCountText = (TextView) view.findViewById(R.id.ap_count);
    }

    public void reloadAPCount(int apCount){
        apCountText.setText(String.format("剩余AP点 : %d", apCount));
    }

    /**
     * Rebuilds proofMenuArray from scratch on each call and writes the derived counts into the
     * incoming menu objects themselves, so menuArray is changed as well.
     */
    public void reloadProofMenu(JSONArray menuArray, JSONArray clueRecords){
        menuRefreshView.refreshComplete();

        //过滤掉不可见的
        proofMenuArray = new JSONArray();

        try {
            // A missing gameUserId gives 0, which then matches every clue whose user_id is absent
            // or 0 in the visibility count below.
            int userId = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getInt("gameUserId", 0);

            for (int i = 0; menuArray != null && i < menuArray.length(); i++){
                JSONObject menuInfo = menuArray.getJSONObject(i);
                boolean visible = menuInfo.has("visible") && menuInfo.getInt("visible") == 1;
                if(!visible)
                    continue;

                int id = menuInfo.has("id") ? menuInfo.getInt("id") : 0;

                // Counts the clue records that point at this menu's id; with a null clueRecords
                // the count stays 0.
                int userNumber = 0;
                //统计人数
                for (int j = 0; clueRecords != null && j < clueRecords.length(); j++){
                    JSONObject record = clueRecords.getJSONObject(j);
                    if(record.has("clue_menu_id") && record.getInt("clue_menu_id") ==  id){
                        userNumber++;
                    }
                }
                menuInfo.put("current_user_count", userNumber);

                JSONArray clueTpls = menuInfo.has("clue_tpls") ? menuInfo.getJSONArray("clue_tpls") : null;
                int totalCount = 0;
                int publishCount = 0;
                int visibleCount = 0;
                // Example: three clues with searchable 1,1,0, user_id 5,0,7 and is_public 0,1,0,
                // seen by user 5, give total 2, published 2 and visible 2 (the first is the user's
                // own, the second is public).
                for (int j = 0; clueTpls != null && j < clueTpls.length(); j++){
                    JSONObject clueTpl = clueTpls.getJSONObject(j);
                    boolean clueSearchable = clueTpl.has("searchable") && clueTpl.getInt("searchable") == 1;
                    int clueUserId = clueTpl.has("user_id") ? clueTpl.getInt("user_id") : 0;
                    boolean isPublic = clueTpl.has("is_public") && clueTpl.getInt("is_public") == 1;

                    totalCount += clueSearchable ? 1 : 0;
                    publishCount += clueUserId > 0 ? 1 : 0;
                    visibleCount += userId == clueUserId || isPublic ? 1 : 0;
                }
                menuInfo.put("total_proof_count", totalCount);
                menuInfo.put("published_proof_count", publishCount);
                menuInfo.put("visible_proof_count", visibleCount);
                // If a JSONException is thrown, the menus added so far stay, the loop stops and
                // the grid is still refreshed below.
                proofMenuArray.put(menuInfo);

            }
        }catch (JSONException e){
        }

        proofMenuAdapter.notifyDataSetChanged();
    }

    public JSONArray getProofMenus(){
        return proofMenuArray;
    }

    private void ActionClueMenu(){
        if(GameConst.subscription != null){
            GameConst.subscription.perform("clue_menus");
        }
    }

    private void ActionEnterClueMenu(int menuid){
        if(GameConst.subscription != null){
            JsonObject data = new JsonObject();
            data.addProperty("clue_menu_id", menuid);
            GameConst.subscription.perform("enter_clue_menu", data);
        }
    }

    public class ProofMenuGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts 0 before the first reloadProofMenu, while proofMenuArray is still null.
            return proofMenuArray != null ? proofMenuArray.length() : 0;
        }

        @Override
        public Object getItem(int position) {
            try {
                return proofMenuArray != null ? proofMenuArray.get(position) : null;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            try {
                JSONObject info = (JSONObject) getItem(position);
                return info != null && info.has("id") ? info.getInt("id") : 0;
            } catch (JSONException e) {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled item view and its cached child views; new ones are inflated once
            // and tagged with a holder.
            ViewHolder holder = null;
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.proof_menu_grid_item, null);
                holder.name = (TextView) convertView.findViewById(R.id.menu_name);
                holder.thumb = (ImageView) convertView.findViewById(R.id.menu_thumb);
                holder.locked = (ImageView) convertView.findViewById(R.id.menu_licked);
                holder.userCount = (TextView) convertView.findViewById(R.id.menu_user_count);
                holder.count = (TextView) convertView.findViewById(R.id.proof_count);
                holder.unitAP = (TextView) convertView.findViewById(R.id.unit_ap);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject info = (JSONObject) getItem(position);
            if(info != null){
                try {
                    String coverUrl = info.has("cover_url") ? info.getString("cover_url") : "";
                    ImageLoader.getInstance().displayImage(coverUrl, holder.thumb);

                    String title = info.has("title") ? info.getString("title") : "";
                    holder.name.setText(title);

                    boolean isSearchable = info.has("searchable") && info.getInt("searchable") == 1;
                    // The lock icon is the inverse of searchable, the same flag the click handler
                    // uses to refuse entry.
                    holder.locked.setVisibility(isSearchable ? View.GONE : View.VISIBLE);

                    int currentNumber = info.has("current_user_count") ? info.getInt("current_user_count") : 0;
                    int size = info.has("size") ? info.getInt("size") : 0;
                    holder.userCount.setText(String.format("%d/%d人", currentNumber, size));
                    // The user counter is hidden when size is 0, matching the no-limit case in the
                    // click handler.
                    holder.userCount.setVisibility(size > 0 ? View.VISIBLE : View.GONE);

                    int publish = info.has("published_proof_count") ? info.getInt("published_proof_count") : 0;
                    int count = info.has("total_proof_count") ? info.getInt("total_proof_count") : 0;
                    // Shows published over searchable clues, e.g. 2/2 for the example in
                    // reloadProofMenu.
                    holder.count.setText(String.format("%d/%d", publish, count));

                    int unitAP = info.has("point") ? info.getInt("point") : 0;
                    holder.unitAP.setText(String.format("每次%d点", unitAP));
                } catch (JSONException e) {
                }
            }

            return convertView;
        }

        class ViewHolder{
            public TextView name;
            public ImageView thumb;
            public ImageView locked;
            public TextView userCount;
            public TextView count;
            public TextView unitAP;
        }
    }
}
