/*
 * Shows a paged voting screen in which the first page asks the player to pick actors for their
 * main task and each later page holds one of the player's own task templates, then submits the
 * picks over the shared game subscription. On creation it registers a broadcast receiver and
 * requests "game_players". When the entry for the stored user id arrives, reloadVoteData builds
 * voteArray from scriptInfo and that entry. The pager adapter both draws pages from voteArray and
 * writes clicked choice ids back into it. The done button checks that every page has an answer,
 * converts them to Gson arrays and sends "polling_done". A "game_state" message of "over" closes
 * the screen.
 */
package cn.belbelor.spyx.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.utils.NToast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameVotePagerActivity extends BaseActivity implements View.OnClickListener
{
    private ShowcaseView guideView;

    /**
     * Page 0 is the actor vote and every later page is a task template; each page object carries
     * "title", "task_tpl_answers" (choices with "id" and "title"), "answer" (chosen ids) and an
     * optional "type". It stays null until the first matching players reply, so the pager has zero
     * pages until then.
     */
    private JSONArray        voteArray;
    private VotePagerAdapter votePagerAdapter;
    private ViewPager        votePager;
    /**
     * The "game_players" entry whose user_id equals the stored gameUserId; it is set before
     * reloadVoteData runs, and the adapter reads its "polling_done" flag.
     */
    private JSONObject       playerData;
    private JSONObject       scriptInfo;

    private BroadcastReceiver receiver;

    private ImageButton previousButton;
    private ImageButton nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_vote_pager);
        setHeadVisibility(View.GONE);
        ((TextView) findViewById(R.id.title_label)).setText("投票");

        //完成按钮
        findViewById(R.id.right_button).setVisibility(View.VISIBLE);

        initViews();

        // Only intents whose "type" extra equals AC_Channel_Msg, ignoring case, are handled; their
        // "data" extra is the raw JSON message.
        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("type");
                if (type != null && type.equalsIgnoreCase("AC_Channel_Msg")) {
                    String msg = intent.getStringExtra("data");
                    OnGameMessage(msg);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        // The action is the package name plus ".RECEIVER", so only broadcasts sent with that exact
        // action reach this screen; the receiver is removed in onDestroy.
        filter.addAction(this.getPackageName() + ".RECEIVER");

        registerReceiver(receiver, filter);

        //剧本数据
        try {
            // A missing or unparsable extra leaves scriptInfo null, and reloadVoteData then builds
            // a single actor page with no choices.
            String scriptInfoString = this.getIntent().getStringExtra("script_info");
            if (scriptInfoString != null) scriptInfo = new JSONObject(scriptInfoString);
        }
        catch (JSONException e) {
        }

        // The receiver is registered before this request so the asynchronous reply can be
        // delivered to OnGameMessage.
        ActionGamePlayers();

        // This 500 ms wait comes before the guide's own 500 ms delay, so the hint appears about
        // one second after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showGameGuideView(R.id.right_button, "完成所有投票题目，点这里提交", "");
            }
        }, 500);
    }

    private void initViews() {
        this.votePager = (ViewPager) findViewById(R.id.vote_pager);
        this.votePagerAdapter = new VotePagerAdapter();
        this.votePager.setAdapter(this.votePagerAdapter);
        this.votePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With three pages, position 0 hides the previous arrow and position 2 hides the
                // next arrow.
                previousButton.setVisibility(position > 0 ? View.VISIBLE : View.GONE);
                nextButton.setVisibility(position < votePager.getAdapter().getCount() - 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The arrow buttons are assigned here, before any page change can call onPageSelected,
        // which dereferences them.
        this.previousButton = (ImageButton) findViewById(R.id.previous_button);
        this.previousButton.setOnClickListener(this);
        this.nextButton = (ImageButton) findViewById(R.id.next_button);
        this.nextButton.setOnClickListener(this);
    }

    /**
     * Each target is introduced only once: the flag "guide_<id>" in the "config" preferences is
     * written with a synchronous commit before showing, so a later call for the same id does
     * nothing. A single ShowcaseView is reused, and one that is already showing is hidden first.
     * Touching outside dismisses the guide only when the target is missing, not visible or
     * disabled; otherwise it stays until rightButtonClicked hides it.
     */
    private void showGameGuideView(final int targetId, final String title, final String content) {
        String configKey = String.format("guide_%d", targetId);
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        if (preferences.getBoolean(configKey, false) == false) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(configKey, true);
            editor.commit();

            if (guideView == null) {
                guideView = new ShowcaseView.Builder(this)
                        .withMaterialShowcase()
                        .setStyle(R.style.CustomShowcaseTheme)
                        .build();
            }
            if (guideView.isShowing()) {
                guideView.hide();
            }

            int delayTime = 500;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    View targetView = GameVotePagerActivity.this.findViewById(targetId);
                    guideView.setContentTitle(title);
                    guideView.setContentText(content);
                    guideView.setTarget(new ViewTarget(targetId, GameVotePagerActivity.this));
                    guideView.hideButton();
                    guideView.setShouldCentreText(true);
                    guideView.setHideOnTouchOutside(targetView == null || targetView.getVisibility() != View.VISIBLE || !targetView.isEnabled());
                    guideView.show();
                }
            }, delayTime);
        }
    }

    /**
     * Rebuilds voteArray from scratch. Every script actor becomes a choice {id, title}; the actor
     * flagged is_self supplies the main task title and the task templates. The first page's answer
     * comes from killer_actor_ids, and each template's answer comes from the player task with the
     * same task_tpl_id. Missing ids default to 0 and missing arrays to empty.
     */
    private void reloadVoteData() {
        try {
            JSONArray voteActors = new JSONArray();

            JSONObject killerVote = new JSONObject();
            // An absent killer_actor_ids gives an empty answer, so rightButtonClicked will refuse
            // to submit until the player picks someone.
            killerVote.put("answer", this.playerData != null && this.playerData.has("killer_actor_ids") ? this.playerData.getJSONArray("killer_actor_ids") : new JSONArray());

            JSONArray selfTaskTpls = null;

            JSONArray actors = this.scriptInfo != null && this.scriptInfo.has("actors") ? this.scriptInfo.getJSONArray("actors") : null;
            for (int i = 0; actors != null && i < actors.length(); i++) {
                JSONObject actor = actors.getJSONObject(i);
                int actorId = actor.has("id") ? actor.getInt("id") : 0;
                String actorName = actor.has("name") ? actor.getString("name") : "";

                JSONObject voteActor = new JSONObject();
                voteActor.put("id", actorId);
                voteActor.put("title", actorName);
                voteActors.put(voteActor);

                if (actor.has("is_self") && actor.getBoolean("is_self")) {
                    selfTaskTpls = actor.has("task_tpls") ? actor.getJSONArray("task_tpls") : null;
                    String mainTask = actor.has("main_task") ? actor.getString("main_task") : "";

                    killerVote.put("id", 0);
                    killerVote.put("title", mainTask);
                    // voteActors is stored by reference, so actors listed after the self actor
                    // also appear as choices. With actors A, self, C, the page still offers all
                    // three.
                    killerVote.put("task_tpl_answers", voteActors);
                }
            }

            // The actor page is always put first, since rightButtonClicked treats index 0 as the
            // actor vote.
            this.voteArray = new JSONArray();
            this.voteArray.put(killerVote);

            JSONArray tasks = this.playerData != null && this.playerData.has("tasks") ? this.playerData.getJSONArray("tasks") : null;

            // The template objects are the ones held inside scriptInfo, so answers written here or
            // by clicks stay on them across reloads; if no player task matches, the template keeps
            // whatever answer it already had.
            for (int i = 0; selfTaskTpls != null && i < selfTaskTpls.length(); i++) {
                JSONObject selfTask = selfTaskTpls.getJSONObject(i);
                int taskId = selfTask.has("id") ? selfTask.getInt("id") : 0;
                for (int j = 0; tasks != null && j < tasks.length(); j++) {
                    JSONObject task = tasks.getJSONObject(j);
                    int taskTplId = task.has("task_tpl_id") ? task.getInt("task_tpl_id") : 0;
                    if (taskTplId == taskId) {
                        selfTask.put("answer", task.has("answer_ids") ? task.getJSONArray("answer_ids") : new JSONArray());
                    }
                }
                this.voteArray.put(selfTask);
            }

            // Because getItemPosition returns POSITION_NONE, this makes the pager recreate every
            // page from the new data.
            this.votePagerAdapter.notifyDataSetChanged();

            // Arrows are recomputed here because a change in page count alone does not fire
            // onPageSelected.
            previousButton.setVisibility(votePager.getCurrentItem() > 0 ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(votePager.getCurrentItem() < votePager.getAdapter().getCount() - 1 ? View.VISIBLE : View.GONE);
        }
        catch (JSONException e) {
        }
    }

    /**
     * Any page with a missing or empty answer shows a toast and sends nothing. Page 0 becomes
     * actor_ids and every other page becomes {task_tpl_id, answer_ids}. For example, pages
     * [{answer:[3]}, {id:7, answer:[1,2]}] send actor_ids [3] and tasks [{task_tpl_id:7,
     * answer_ids:[1,2]}]. If voteArray is still null, both arrays are sent empty.
     */
    public void rightButtonClicked(View v) {
        if (guideView != null && guideView.isShowing()) {
            guideView.hide();
        }

        try {
            JsonArray myAnswer = new JsonArray();
            JsonArray taskAnswers = new JsonArray();
            for (int i = 0; this.voteArray != null && i < this.voteArray.length(); i++) {
                JSONObject votePage = this.voteArray.getJSONObject(i);
                JSONArray pageAnswer = votePage != null && votePage.has("answer") ? votePage.getJSONArray("answer") : null;
                if (pageAnswer == null || pageAnswer.length() == 0) {
                    NToast.shortToast(mContext, "请完成所有投票题目");
                    return;
                }
                JsonArray answers = new JsonArray();
                for (int k = 0; k < pageAnswer.length(); k++) {
                    answers.add(new JsonPrimitive(pageAnswer.getInt(k)));
                }
                if (i == 0) {
                    myAnswer = answers;
                } else {
                    JsonObject task = new JsonObject();
                    task.addProperty("task_tpl_id", votePage != null && votePage.has("id") ? votePage.getInt("id") : 0);
                    task.add("answer_ids", answers);
                    taskAnswers.add(task);
                }
            }
            ActionVoteDone(myAnswer, taskAnswers);
        }
        catch (JSONException e) {
        }
    }

    /**
     * Nothing is sent when no subscription exists, and the screen stays open because no reply will
     * follow.
     */
    private void ActionVoteDone(JsonArray myAnswer, JsonArray taskAnswers) {
        if (GameConst.subscription != null) {
            JsonObject data = new JsonObject();
            data.add("actor_ids", myAnswer);
            data.add("tasks", taskAnswers);
            GameConst.subscription.perform("polling_done", data);
        }
    }

    private void ActionGamePlayers() {
        if (GameConst.subscription != null) {
            GameConst.subscription.perform("game_players");
        }
    }

    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);
    }

    /**
     * Handles two routes and ignores all others. For "game_players" it picks the player whose
     * user_id matches the stored gameUserId, where a missing value on either side counts as 0. It
     * then rebuilds the votes and hides the done button once polling_done is 1. For "game_state"
     * it closes the screen when the state is "over", defaulting to "waiting" when absent. Any
     * parse error is swallowed.
     */
    private void OnGameMessage(String response) {
        if (response != null && response.length() > 0) {
            try {
                JSONObject wrapper = new JSONObject(response);
                String route = wrapper != null && wrapper.has("route") ? wrapper.getString("route") : "";
                if (route.equals("game_players")) {
                    int currId = getSharedPreferences("config", Context.MODE_PRIVATE).getInt("gameUserId", 0);
                    JSONArray players = wrapper.has("players") ? wrapper.getJSONArray("players") : null;
                    for (int i = 0; players != null && i < players.length(); i++) {
                        JSONObject player = players.getJSONObject(i);
                        int userId = player.has("user_id") ? player.getInt("user_id") : 0;
                        if (userId == currId) {
                            this.playerData = player;
                            reloadVoteData();
                            boolean pollingDone = this.playerData.has("polling_done") && this.playerData.getInt("polling_done") == 1;
                            // INVISIBLE rather than GONE keeps the title bar layout unchanged
                            // after voting is done.
                            findViewById(R.id.right_button).setVisibility(pollingDone ? View.INVISIBLE : View.VISIBLE);
                            break;
                        }
                    }
                } else if (route.equals("game_state")) {
                    String gameState = wrapper.has("state") ? wrapper.getString("state") : "waiting";
                    if (gameState.equalsIgnoreCase("over")) {
                        this.finish();
                    }
                }
            }
            catch (Exception ignored) {
            }
        }
    }

    /**
     * Pages are built straight from voteArray on every instantiation. No view is kept, so
     * redrawing after a data change relies on getItemPosition.
     */
    private class VotePagerAdapter extends PagerAdapter {
        public VotePagerAdapter() {
        }

        @Override
        public int getCount() {
            return GameVotePagerActivity.this.voteArray != null ? GameVotePagerActivity.this.voteArray.length() : 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without a parent and attached by the explicit addView below,
            // which destroyItem later removes.
            final View view = LayoutInflater.from(mContext).inflate(R.layout.vote_page_item, null);
            TextView label = (TextView) view.findViewById(R.id.title);
            LinearLayout choice = (LinearLayout) view.findViewById(R.id.choice);

            try {
                // Once the player has already voted, every choice button on the page is disabled.
                boolean pollingDone = GameVotePagerActivity.this.playerData.has("polling_done") && GameVotePagerActivity.this.playerData.getInt("polling_done") == 1;
                JSONObject votePage = GameVotePagerActivity.this.voteArray != null ? GameVotePagerActivity.this.voteArray.getJSONObject(position) : null;
                if (votePage != null) {
                    JSONArray voteAnswer = votePage.has("answer") ? votePage.getJSONArray("answer") : new JSONArray();

                    label.setText(votePage.has("title") ? votePage.getString("title") : "");
                    JSONArray selections = votePage.has("task_tpl_answers") ? votePage.getJSONArray("task_tpl_answers") : null;
                    // The layout supplies a fixed set of ten choice slots, so at most ten choices
                    // are shown; slots beyond the page's choice count are hidden.
                    for (int i = 0; i < 10; i++) {
                        JSONObject selection = (selections != null && selections.length() > i) ? selections.getJSONObject(i) : null;
                        int selectionId = selection != null && selection.has("id") ? selection.getInt("id") : 0;
                        // selectedIndex becomes the choice's position in the answer array, or
                        // stays -1 when the choice id is not among the answers.
                        int selectedIndex = -1;
                        for (int j = 0; voteAnswer != null && j < voteAnswer.length(); j++) {
                            int answerId = voteAnswer.getInt(j);
                            if (answerId == selectionId) {
                                selectedIndex = j;
                                break;
                            }
                        }
                        final FrameLayout choiceView = (FrameLayout) choice.getChildAt(i);
                        choiceView.setVisibility(selection != null ? View.VISIBLE : View.GONE);
                        ((ImageView) choiceView.findViewById(R.id.cbx)).setImageDrawable(GameVotePagerActivity.this.getResources().getDrawable(selectedIndex >= 0 ? R.drawable.checkbox_on : R.drawable.checkbox_off));
                        ((TextView) choiceView.findViewById(R.id.content)).setText(selection != null && selection.has("title") ? selection.getString("title") : "");

                        Button btn = (Button) choiceView.findViewById(R.id.button);
                        // tag encodes page index and choice index
                        btn.setTag(position * 10000 + i);
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Page 2, choice 3 gives tag 20003; dividing by 10000 gives page 2
                                // and the remainder gives choice 3.
                                int pagePos = (Integer) v.getTag() / 10000;
                                int pageChoice = (Integer) v.getTag() % 10000;
                                try {
                                    JSONObject votePage = GameVotePagerActivity.this.voteArray != null ? GameVotePagerActivity.this.voteArray.getJSONObject(pagePos) : null;
                                    // Type 1, the default, means a single choice: clicking an
                                    // unselected option replaces the answer with that id, and
                                    // clicking the selected one leaves it unchanged, so a choice
                                    // cannot be cleared. Any other type toggles the id in or out
                                    // of the answer.
                                    int voteType = votePage.has("type") ? votePage.getInt("type") : 1; //默认单选
                                    JSONArray voteChoice = votePage.has("task_tpl_answers") ? votePage.getJSONArray("task_tpl_answers") : null;
                                    JSONObject choice = voteChoice.getJSONObject(pageChoice);
                                    int choiceId = choice != null && choice.has("id") ? choice.getInt("id") : 0;
                                    if (voteType != 1) {
                                        JSONArray answerArray = votePage.has("answer") ? votePage.getJSONArray("answer") : new JSONArray();
                                        int selectedIndex = -1;
                                        for (int j = 0; answerArray != null && j < answerArray.length(); j++) {
                                            int answerId = answerArray.getInt(j);
                                            if (answerId == choiceId) {
                                                selectedIndex = j;
                                                break;
                                            }
                                        }
                                        // The button's selected state, set from the answer when
                                        // the page was built, decides between adding and removing,
                                        // and the index check keeps the answer free of duplicate
                                        // ids.
                                        if (!v.isSelected() && selectedIndex == -1) {
                                            answerArray.put(choiceId);
                                        } else if (v.isSelected() && selectedIndex >= 0) {
                                            answerArray.remove(selectedIndex);
                                        }
                                        votePage.put("answer", answerArray);
                                    } else {
                                        if (!v.isSelected()) {
                                            JSONArray answerArray = new JSONArray();
                                            answerArray.put(choiceId);
                                            votePage.put("answer", answerArray);
                                        }
                                    }
                                }
                                catch (JSONException e) {
                                }
                                // Rebuilding the pages is what redraws the checkboxes and button
                                // states from the updated answer.
                                GameVotePagerActivity.this.votePagerAdapter.notifyDataSetChanged();
                            }
                        });
                        // onClick reads this selected state to decide whether the click adds or
                        // removes the choice.
                        btn.setSelected(selectedIndex >= 0);
                        btn.setEnabled(!pollingDone);
                    }
                }
            }
            catch (JSONException ignored) {
            }

            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as changed forces the pager to destroy and recreate all pages
            // on notifyDataSetChanged.
            return POSITION_NONE;
        }
    }

    /**
     * The target page is clamped to the range 0 to count minus 1, so a click at either end keeps
     * the current page.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.previous_button) {
            int index = votePager.getCurrentItem() - 1;
            votePager.setCurrentItem(index < 0 ? 0 : index, true);
        }
        else if (id == R.id.next_button) {
            int index = votePager.getCurrentItem() + 1;
            votePager.setCurrentItem(index > votePager.getAdapter().getCount() - 1 ? votePager.getAdapter().getCount() - 1 : index, true);
        }
    }
}
