/*
 * Shows a list of game stages, one row per JSON object in an array passed in from outside.
 * onCreateView builds the ListView and its adapter; setStateLineData later swaps in the array and
 * asks the adapter to redraw. Each row reads its own "current_index" value and compares it with
 * the row's position. That decides whether the row looks finished, current or not yet started.
 */
package cn.belbelor.spyx.ui.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.belbelor.spyx.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateLineFragment extends Fragment {
    private ListView statelineList;
    private GameStateLineAdapter statelineAdapter;
    /**
     * Read only by the adapter; it stays null until setStateLineData runs, so the list shows zero
     * rows until then.
     */
    private JSONArray stateLineArray;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_state_line, container, false);
        initView(view);

        return view;
    }

    private void initView(View view) {
        statelineList = (ListView)view.findViewById(R.id.state_line);
        statelineAdapter = new GameStateLineAdapter();
        statelineList.setAdapter(statelineAdapter);
    }

    /**
     * statelineAdapter is only assigned in initView, so this must be called after onCreateView has
     * run.
     */
    public void setStateLineData(JSONArray stateLineArray){
        this.stateLineArray = stateLineArray;
        statelineAdapter.notifyDataSetChanged();
    }

    public class GameStateLineAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null array counts as an empty list rather than failing.
            int count = 0;
            if (stateLineArray != null) {
                count = stateLineArray.length();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object result = null;
            try {
                // The check allows position equal to the length; that index makes getJSONObject
                // throw, which the catch turns into null.
                if (stateLineArray != null && stateLineArray.length() >= position) {
                    result = stateLineArray.getJSONObject(position);
                }
            } catch (JSONException e) {

            }

            return result;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since array entries carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row already holds its TextViews in the tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.state_line_item, null);
                holder.state = (TextView) convertView.findViewById(R.id.state);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // getItem returns null for a missing array or a non-object entry, and such rows keep
            // whatever text a recycled view last showed.
            JSONObject object = (JSONObject) getItem(position);
            if (object != null) {
                try {
                    // With no "current_index" the value stays -1, so every row (position 0 or
                    // more) takes the not-started branch.
                    int currentIndex = -1;
                    if (object.has("current_index")) {
                        currentIndex = object.getInt("current_index");
                    }
                    // Rows before the current index are dark gray, the current row is black, later
                    // rows are gray; for example, current_index 2 at position 1 gives dark gray.
                    holder.state.setTextColor(currentIndex > position? Color.DKGRAY : (currentIndex == position ? Color.BLACK : Color.GRAY));
                    // Only the row whose position equals the index is bold.
                    holder.state.setTypeface(currentIndex == position?Typeface.defaultFromStyle(Typeface.BOLD):Typeface.defaultFromStyle(Typeface.NORMAL));
                    // The label follows the same three-way comparison: the first string for
                    // earlier rows, the second for the current row, the third for later rows.
                    holder.state.setText(currentIndex > position ? "已完成" : (currentIndex == position ? "进行中" : "未开始"));
                    holder.title.setTextColor(currentIndex > position? Color.DKGRAY : (currentIndex == position ? Color.BLACK : Color.GRAY));
                    holder.title.setTypeface(currentIndex == position?Typeface.defaultFromStyle(Typeface.BOLD):Typeface.defaultFromStyle(Typeface.NORMAL));
                    // A missing "title" shows as an empty string instead of throwing.
                    holder.title.setText(object.has("title")?object.getString("title"):"");
                } catch (JSONException ex) {
                }
            }

            return convertView;
        }

        class ViewHolder {
            public TextView state;
            public TextView title;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
