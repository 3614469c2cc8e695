/*
 * Hosts a game in progress as a three-page pager of script text, actors and tasks, where the task
 * page gives way to a result page once the state is over, plus a timeline panel toggled by a
 * button. reloadGameInfo is the entry point: it stores gameInfo, feeds each page fragment from the
 * play and self actor data, then refreshes the pager so the third page is chosen again from the
 * new state. The adapter's getItem and getItemId read gameInfo, so it must be stored before
 * notifyDataSetChanged. Tab buttons follow the current page through reloadTabButtonState.
 */
package cn.belbelor.spyx.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.belbelor.spyx.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptInGameFragment extends Fragment implements View.OnClickListener {

    private Button scriptButton;
    private Button playerButton;
    private Button taskButton;
    private Button resultButton;
    private Button timelineActionButton;
    private ViewPager mViewPager;
    private FrameLayout timelineLayout;

    private ActorFragment actorFragment;
    private TaskFragment taskFragment;
    private GameTextFragment scriptFragment;
    private GameTextFragment resultFragment;
    private TimeLineFragment timelineFragment;

    /**
     * The latest game JSON; both the adapter and the reload methods read its state field.
     */
    private JSONObject gameInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_script_in_game, container, false);

        initView(view);

        return view;
    }

    private void initView(View view) {
        scriptButton = (Button) view.findViewById(R.id.script_button);
        scriptButton.setOnClickListener(this);
        playerButton = (Button) view.findViewById(R.id.player_button);
        playerButton.setOnClickListener(this);
        taskButton = (Button) view.findViewById(R.id.task_button);
        taskButton.setOnClickListener(this);

        resultButton = (Button) view.findViewById(R.id.result_button);
        resultButton.setOnClickListener(this);

        mViewPager = (ViewPager) view.findViewById(R.id.main_viewpager);
        // Uses the child fragment manager, so these page fragments belong to this fragment and
        // come back with its view.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                try {
                    String state = gameInfo != null && gameInfo.has("state") ? gameInfo.getString("state") : "";
                    switch (position) {
                        case 0:
                            return scriptFragment;
                        case 1:
                            return actorFragment;
                        case 2:
                            // The third page depends on the state: result when it is over
                            // (case-insensitive), tasks otherwise.
                            return state.equalsIgnoreCase("over") ? resultFragment : taskFragment;
                    }
                }catch (JSONException e){
                }
                return null;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public long getItemId(int position) {
                try {
                    String state = gameInfo != null && gameInfo.has("state") ? gameInfo.getString("state") : "";
                    // FragmentPagerAdapter names each fragment by its item id, so giving the
                    // result page id 3 keeps it apart from the task page stored under id 2.
                    if(position == 2 && state.equalsIgnoreCase("over"))
                        return 3;
                } catch (JSONException e) {
                }
                return position;
            }

            @Override
            public int getItemPosition(Object object) {
                // Marks every page as changed, so notifyDataSetChanged rebuilds all three and the
                // task/result swap on page 2 shows up.
                return POSITION_NONE;
            }

        });
        // Keeps all three pages alive, so switching tabs does not recreate them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                reloadTabButtonState();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The page fragments are created after setAdapter, once for this fragment, so a new view
        // shows the same pages. The pager only asks for items during a later layout pass, by which
        // time they exist.
        if (scriptFragment == null) {
            scriptFragment = new GameTextFragment();
            actorFragment = new ActorFragment();
            taskFragment = new TaskFragment();
            resultFragment = new GameTextFragment();
        }

        timelineActionButton = (Button) view.findViewById(R.id.timeline_action_button);
        timelineActionButton.setOnClickListener(this);

        timelineLayout = (FrameLayout) view.findViewById(R.id.time_line);
        // A new timeline fragment is made on each view creation, unlike the page fragments above.
        timelineFragment = new TimeLineFragment();

        // The timeline fragment takes the activity's container with the id time_line, in place of
        // the one of an earlier view. Its visibility is controlled through timelineLayout.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.time_line, timelineFragment).commit();
        getActivity().getSupportFragmentManager().beginTransaction().show(timelineFragment);
    }

    public void reloadTabButtonState() {
        // Task and result buttons both light up on page 2; only one of them is visible at a time,
        // as set in reloadGameInfo.
        scriptButton.setBackgroundResource(mViewPager.getCurrentItem() == 0 ? R.drawable.selected_button_border : R.drawable.normal_button_border);
        scriptButton.setTextColor(getActivity().getResources().getColor(mViewPager.getCurrentItem() == 0 ? R.color.orange : R.color.text_color));
        playerButton.setBackgroundResource(mViewPager.getCurrentItem() == 1 ? R.drawable.selected_button_border : R.drawable.normal_button_border);
        playerButton.setTextColor(getActivity().getResources().getColor(mViewPager.getCurrentItem() == 1 ? R.color.orange : R.color.text_color));
        taskButton.setBackgroundResource(mViewPager.getCurrentItem() == 2 ? R.drawable.selected_button_border : R.drawable.normal_button_border);
        taskButton.setTextColor(getActivity().getResources().getColor(mViewPager.getCurrentItem() == 2 ? R.color.orange : R.color.text_color));
        resultButton.setBackgroundResource(mViewPager.getCurrentItem() == 2 ? R.drawable.selected_button_border : R.drawable.normal_button_border);
        resultButton.setTextColor(getActivity().getResources().getColor(mViewPager.getCurrentItem() == 2 ? R.color.orange : R.color.text_color));
    }

    /**
     * Needs the view and fragments from initView to exist; a JSONException stops the rest of the
     * update, leaving the pager and timeline unchanged.
     */
    public void reloadGameInfo(JSONObject info){
        gameInfo = info;
        try {
            String state = gameInfo != null && gameInfo.has("state") ? gameInfo.getString("state") : "";

            taskButton.setVisibility(state.equalsIgnoreCase("over") ? View.GONE : View.VISIBLE);
            resultButton.setVisibility(state.equalsIgnoreCase("over") ? View.VISIBLE : View.GONE);

            JSONObject playInfo = gameInfo != null && gameInfo.has("play") ? gameInfo.getJSONObject("play") : null;

            JSONArray actors = playInfo != null && playInfo.has("actors") ? playInfo.getJSONArray("actors") : null;
            actorFragment.setActorsInfo(actors);

            JSONObject actor = null;
            // Takes the first actor with is_self true; if none is found, the script and task pages
            // keep their earlier content.
            for (int i = 0; actors != null && i < actors.length(); i++){
                JSONObject actorInfo = actors.getJSONObject(i);
                if(actorInfo.has("is_self") && actorInfo.getBoolean("is_self")){
                    actor = actorInfo;
                    break;
                }
            }
            if(actor != null){
                String mainTask = actor.has("main_task") ? actor.getString("main_task") : "";
                JSONArray subTasks = actor.has("task_tpls") ? actor.getJSONArray("task_tpls") : null;
                taskFragment.setTasksInfo(mainTask, subTasks);

                String actorText = actor.has("desc") ? actor.getString("desc") : "";
                scriptFragment.setContent(actorText);
            }

            String resultText = playInfo != null && playInfo.has("conclusion") ? playInfo.getString("conclusion") : "";
            resultFragment.setContent(resultText);

            // Runs after gameInfo is set so getItem and getItemId see the new state, then jumps to
            // the result page when over and to the script page otherwise.
            mViewPager.getAdapter().notifyDataSetChanged();
            mViewPager.setCurrentItem(state.equalsIgnoreCase("over") ? 2 : 0);
            reloadTabButtonState();

            timelineActionButton.setVisibility(state.equalsIgnoreCase("over") ? View.GONE : View.VISIBLE);
            // Each reload closes the timeline panel and clears its player list before passing the
            // current user id and state.
            timelineLayout.setVisibility(View.GONE);
            timelineFragment.reloadPlayersInfo(null);
            // A missing gameUserId gives 0.
            timelineFragment.reloadGameInfo(getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getInt("gameUserId", 0), state);
        } catch (JSONException e) {
        }
    }

    public void reloadSelfIntroduction(String introduction){
        timelineFragment.setSelfIntroduction(introduction);
    }

    public void reloadTimelineData(JSONArray data){
        timelineFragment.setTimelineData(data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.script_button:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.player_button:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.task_button:
                mViewPager.setCurrentItem(2);
                // Both the task and result buttons open page 2, whichever of the two it holds.
                break;
            case R.id.result_button:
                mViewPager.setCurrentItem(2);
                break;
            case R.id.timeline_action_button:
                // Toggles the timeline panel on each press.
                timelineLayout.setVisibility(timelineLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }
}
