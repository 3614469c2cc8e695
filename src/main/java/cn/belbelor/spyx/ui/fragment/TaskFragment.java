/*
 * Shows one main task line and up to ten side tasks taken from a JSON array of objects with a
 * "title" field. setTasksInfo stores its arguments and writes them into the views when they exist.
 * onCreateView replays the stored values, so data set before the view was created still appears.
 */
package cn.belbelor.spyx.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.belbelor.spyx.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskFragment extends Fragment {

    /**
     * Kept so onCreateView can reapply text that arrived before the views existed.
     */
    private String mainTaskStr = "";
    private TextView mainTask;
    private JSONArray otherTaskArray = null;
    private TextView[] otherTasks;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_task, container, false);
        initView(view);
        // Replays the stored data; on first creation this writes an empty main task and hides all
        // ten side-task slots.
        setTasksInfo(mainTaskStr, otherTaskArray);
        return view;
    }

    private void initView(View view) {
        mainTask = (TextView) view.findViewById(R.id.main_task);
        // Ten fixed slots; array entries past the tenth are never shown.
        otherTasks = new TextView[10];
        otherTasks[0] = (TextView)view.findViewById(R.id.other_task_1);
        otherTasks[1] = (TextView)view.findViewById(R.id.other_task_2);
        otherTasks[2] = (TextView)view.findViewById(R.id.other_task_3);
        otherTasks[3] = (TextView)view.findViewById(R.id.other_task_4);
        otherTasks[4] = (TextView)view.findViewById(R.id.other_task_5);
        otherTasks[5] = (TextView)view.findViewById(R.id.other_task_6);
        otherTasks[6] = (TextView)view.findViewById(R.id.other_task_7);
        otherTasks[7] = (TextView)view.findViewById(R.id.other_task_8);
        otherTasks[8] = (TextView)view.findViewById(R.id.other_task_9);
        otherTasks[9] = (TextView)view.findViewById(R.id.other_task_10);
    }

    public void setTasksInfo(String main, JSONArray others) {
        this.mainTaskStr = main;
        this.otherTaskArray = others;
        try {
            if (mainTask != null) {
                mainTask.setText(mainTaskStr);
            }
            for (int i = 0; otherTasks != null && i < otherTasks.length; i++) {
                JSONObject object = null;
                // For example, an array of length 3 fills slots 0 to 2, and slots 3 to 9 get null
                // and are hidden.
                if (others != null && others.length() > i) {
                    object = others.getJSONObject(i);
                }
                // GONE rather than INVISIBLE, so unused slots take no space in the layout.
                otherTasks[i].setVisibility(object != null ? View.VISIBLE : View.GONE);
                otherTasks[i].setText(object != null && object.has("title")?object.getString("title"):"");
            }
        } catch (JSONException e) {

        }
    }

}
