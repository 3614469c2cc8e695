/*
 * Shows a game's voting screen, where the user picks one actor, answers the task questions of
 * their own actor and picks one entry in a second grid, then submits all three. onCreate registers
 * a broadcast receiver, parses the script_info extra and sends a game_players request through the
 * shared subscription. OnGameMessage handles a game_players message by storing this user's entry
 * in playerData and calling reloadVoteData. That method fills the fixed view slots from scriptInfo
 * and restores earlier choices from playerData. The three selections live in JSONArray fields that
 * click handlers replace or edit, and each reload*State method redraws its markers from them.
 */
package cn.belbelor.spyx.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.belbelor.spyx.App;
import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.utils.NToast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.rong.imageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameVoteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Eight fixed actor slots. reloadVoteData hides slots past the script's actor count, and each
     * slot's tag holds its actor id, or 0 when there is no actor or no id.
     */
    private LinearLayout[] voteActorLayout;

    /**
     * Actor vote selection. A click replaces it with a one-element array, and reloadVoteData swaps
     * in the server's killer_actor_ids only when that list is non-empty, so an empty server list
     * keeps the local pick.
     */
    private JSONArray voteActorArray;

    /**
     * Ten question slots for the task templates of the actor flagged is_self; each tag holds its
     * template id, or 0 for an unused slot.
     */
    private LinearLayout[] otherTaskLayout;

    /**
     * Answers per template, as objects with task_tpl_id and answer_ids. Filled from the server's
     * tasks or built by reloadVoteData, edited in place by answer clicks, and sent as tasks on
     * commit.
     */
    private JSONArray otherTaskArray;

    /**
     * Eight slots for the second vote, filled from the same script actors list as the actor slots.
     */
    private LinearLayout[] votePlayerLayout;

    /**
     * Second vote selection, seeded from best_ids and kept to one pick by the click handler, like
     * voteActorArray.
     */
    private JSONArray votePlayerArray;

    /**
     * This user's entry from the latest game_players message; null until one arrives.
     */
    private JSONObject playerData;

    /**
     * Parsed script_info extra. It stays null if the extra is missing or malformed, and then every
     * slot is hidden.
     */
    private JSONObject scriptInfo;

    /**
     * Kept in a field so onDestroy unregisters the same instance.
     */
    private BroadcastReceiver receiver;

    private Button commitButton;

    /**
     * Set by reloadOtherTaskState. It starts false, so commit is refused until that method has run
     * at least once.
     */
    private boolean allTaskComplete;

    /**
     * initViews runs before the request is sent because OnGameMessage uses commitButton and the
     * slot arrays. scriptInfo is parsed before the request because reloadVoteData reads it when
     * the reply is handled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_vote);
        setHeadVisibility(View.GONE);

        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        titleLabel.setText("投票");

        initViews();

        // Only broadcasts whose type extra is AC_Channel_Msg, compared without case, are passed
        // on. Their data extra carries the raw JSON text.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("type");
                if (type != null && type.equalsIgnoreCase("AC_Channel_Msg")) {
                    String msg = intent.getStringExtra("data");
                    OnGameMessage(msg);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // The action is the package name plus .RECEIVER. From API 33 the receiver is registered as
        // not exported, so broadcasts from other apps are not delivered to it.
        intentFilter.addAction(getPackageName() + ".RECEIVER");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }

        // A malformed extra is ignored and scriptInfo stays null.
        try {
            String script_info = this.getIntent().getStringExtra("script_info");
            if (script_info != null) scriptInfo = new JSONObject(script_info);
        } catch (JSONException e) {
        }

        ActionGamePlayers();
    }

    /**
     * Collects the fixed slot views into arrays whose lengths cap what reloadVoteData can show: 8
     * actors, 10 task questions and 8 entries in the second grid. The activity itself receives
     * commit clicks through onClick.
     */
    private void initViews() {
        voteActorLayout = new LinearLayout[8];
        voteActorLayout[0] = (LinearLayout) findViewById(R.id.actor_1);
        voteActorLayout[1] = (LinearLayout) findViewById(R.id.actor_2);
        voteActorLayout[2] = (LinearLayout) findViewById(R.id.actor_3);
        voteActorLayout[3] = (LinearLayout) findViewById(R.id.actor_4);
        voteActorLayout[4] = (LinearLayout) findViewById(R.id.actor_5);
        voteActorLayout[5] = (LinearLayout) findViewById(R.id.actor_6);
        voteActorLayout[6] = (LinearLayout) findViewById(R.id.actor_7);
        voteActorLayout[7] = (LinearLayout) findViewById(R.id.actor_8);

        otherTaskLayout = new LinearLayout[10];
        otherTaskLayout[0] = (LinearLayout) findViewById(R.id.other_task_1);
        otherTaskLayout[1] = (LinearLayout) findViewById(R.id.other_task_2);
        otherTaskLayout[2] = (LinearLayout) findViewById(R.id.other_task_3);
        otherTaskLayout[3] = (LinearLayout) findViewById(R.id.other_task_4);
        otherTaskLayout[4] = (LinearLayout) findViewById(R.id.other_task_5);
        otherTaskLayout[5] = (LinearLayout) findViewById(R.id.other_task_6);
        otherTaskLayout[6] = (LinearLayout) findViewById(R.id.other_task_7);
        otherTaskLayout[7] = (LinearLayout) findViewById(R.id.other_task_8);
        otherTaskLayout[8] = (LinearLayout) findViewById(R.id.other_task_9);
        otherTaskLayout[9] = (LinearLayout) findViewById(R.id.other_task_10);

        votePlayerLayout = new LinearLayout[8];
        votePlayerLayout[0] = (LinearLayout) findViewById(R.id.player_1);
        votePlayerLayout[1] = (LinearLayout) findViewById(R.id.player_2);
        votePlayerLayout[2] = (LinearLayout) findViewById(R.id.player_3);
        votePlayerLayout[3] = (LinearLayout) findViewById(R.id.player_4);
        votePlayerLayout[4] = (LinearLayout) findViewById(R.id.player_5);
        votePlayerLayout[5] = (LinearLayout) findViewById(R.id.player_6);
        votePlayerLayout[6] = (LinearLayout) findViewById(R.id.player_7);
        votePlayerLayout[7] = (LinearLayout) findViewById(R.id.player_8);

        commitButton = (Button) findViewById(R.id.commit);
        commitButton.setOnClickListener(this);
    }

    /**
     * Rebuilds every slot from scriptInfo and playerData and reattaches click listeners on each
     * call. A JSONException stops the rebuild at that point, leaving later slots as they were.
     */
    private void reloadVoteData() {
        try {
            View scrollView = findViewById(R.id.vote_scroll);
            scrollView.setVisibility(View.VISIBLE);

            // A polling_done of 1 means this user has already voted. Answer buttons are then
            // disabled and slots made unclickable, while the saved choices are still drawn.
            boolean poll_done = (playerData.has("polling_done") && playerData.getInt("polling_done") == 1);

            JSONArray killerArray = (playerData == null || !playerData.has("killer_actor_ids")) ? null : playerData.getJSONArray("killer_actor_ids");
            // Example: a server list [3] replaces the local pick, while an empty or absent list
            // keeps what is held, which may be null.
            voteActorArray = (killerArray == null || killerArray.length() <= 0) ? voteActorArray : killerArray;

            JSONArray taskArray = (playerData == null || !playerData.has("tasks")) ? null : playerData.getJSONArray("tasks");
            otherTaskArray = (taskArray == null || taskArray.length() <= 0) ? otherTaskArray : taskArray;

            JSONArray votedArray = (playerData == null || !playerData.has("best_ids")) ? null : playerData.getJSONArray("best_ids");
            votePlayerArray = (votedArray == null || votedArray.length() <= 0) ? votePlayerArray : votedArray;

            // Slot j shows script actor j, so actors past the eighth are not shown. A hidden slot
            // still gets tag 0 and a listener.
            JSONArray actors = (scriptInfo == null || !scriptInfo.has("actors")) ? null : scriptInfo.getJSONArray("actors");
            for (int j = 0; j < voteActorLayout.length; j++) {
                JSONObject actor = (actors == null || actors.length() <= j) ? null : actors.getJSONObject(j);
                int actorId = actor == null || !actor.has("id") ? 0 : actor.getInt("id");
                voteActorLayout[j].setVisibility(actor == null ? View.GONE : View.VISIBLE);
                if (actor != null) {
                    ImageView imageView = (ImageView) voteActorLayout[j].findViewWithTag("icon");
                    String image_url = actor.has("cover_url_thumb") ? actor.getString("cover_url_thumb") : "";
                    ImageLoader.getInstance().displayImage(image_url, imageView, App.getOptions());
                    TextView textView = (TextView) voteActorLayout[j].findViewWithTag("name");
                    textView.setText(actor.has("name") ? actor.getString("name") : "");

                    if (actor.has("is_self") && actor.getBoolean("is_self")) { // 设置自身信息
                        // Only the actor flagged is_self supplies task questions. If no actor is
                        // flagged, the task slots keep their tags from earlier calls, if any.
                        JSONArray taskTpls = actor.has("task_tpls") ? actor.getJSONArray("task_tpls") : null;
                        for (int k = 0; k < otherTaskLayout.length; k++) {
                            JSONObject taskTpl = (taskTpls == null || taskTpls.length() <= k) ? null : taskTpls.getJSONObject(k);
                            int taskTplId = (taskTpl == null || !taskTpl.has("id")) ? 0 : taskTpl.getInt("id");
                            // A missing type defaults to 1, which the click handler treats as
                            // single choice.
                            int taskType = (taskTpl == null || !taskTpl.has("type")) ? 1 : taskTpl.getInt("type");
                            otherTaskLayout[k].setVisibility(taskTpl == null ? View.GONE : View.VISIBLE);
                            if (taskTpl != null) {
                                TextView titleView = (TextView) otherTaskLayout[k].findViewById(R.id.title);
                                titleView.setText(taskTpl.has("title") ? taskTpl.getString("title") : "");
                                JSONArray answers = taskTpl.has("task_tpl_answers") ? taskTpl.getJSONArray("task_tpl_answers") : null;
                                LinearLayout choiceLayout = (LinearLayout) otherTaskLayout[k].findViewById(R.id.choice);
                                // The number of choices shown is capped by the child views of the
                                // choice row, not by the length of the answers array.
                                for (int m = 0; m < choiceLayout.getChildCount(); m++) {
                                    JSONObject answer = (answers == null || answers.length() <= m) ? null : answers.getJSONObject(m);
                                    int answerId = (answer == null || !answer.has("id")) ? 0 : answer.getInt("id");
                                    FrameLayout oneLayout = (FrameLayout) choiceLayout.getChildAt(m);
                                    oneLayout.setVisibility(answer == null ? View.GONE : View.VISIBLE);
                                    if (answer != null) {
                                        TextView contentView = (TextView) oneLayout.findViewById(R.id.content);
                                        contentView.setText(answer.has("title") ? answer.getString("title") : "");
                                        Button button = (Button) oneLayout.findViewById(R.id.button);
                                        button.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // The tag has the form templateId_answerId_type, set
                                                    // below. For example, tag 12_5_2 toggles answer 5 of
                                                    // multi-choice template 12.
                                                    String tag = v.getTag().toString();
                                                    String[] arr = tag.split("_");
                                                    int taskTplId = Integer.parseInt(arr[0]);
                                                    int answerId = Integer.parseInt(arr[1]);
                                                    int taskType = Integer.parseInt(arr[2]);

                                                    // Only the first entry with a matching template id
                                                    // is changed. If none matches, the data is left as
                                                    // it is, but the checkboxes are still redrawn.
                                                    for (int j = 0; otherTaskArray != null && j < otherTaskArray.length(); j++) {
                                                        JSONObject object = otherTaskArray.getJSONObject(j);
                                                        if (!object.has("task_tpl_id") || object.getInt("task_tpl_id") != taskTplId) {
                                                            continue;
                                                        }
                                                        JSONArray answerArray = null;
                                                        if (object.has("answer_ids")) {
                                                            answerArray = object.getJSONArray("answer_ids");
                                                        } else {
                                                            answerArray = new JSONArray();
                                                        }

                                                        if (taskType == 1) { // 单选
                                                            // Single choice replaces the list, so clicking the
                                                            // chosen answer again keeps it selected rather than
                                                            // clearing it.
                                                            answerArray = new JSONArray();
                                                            answerArray.put(answerId);
                                                        } else { // 多选
                                                            // Multi choice toggles the answer: with [5,7], a
                                                            // click on 5 gives [7] and a click on 9 gives
                                                            // [5,7,9]. When the answer is not found, the loop
                                                            // ends with k equal to the length, so k is reset to
                                                            // -1.
                                                            int k = -1;
                                                            for (k = 0; k < answerArray.length(); k++) {
                                                                if (answerArray.getInt(k) == answerId) {
                                                                    break;
                                                                }
                                                            }
                                                            if (k >= answerArray.length()) {
                                                                k = -1;
                                                            }
                                                            if (k >= 0) {
                                                                answerArray.remove(k);
                                                            } else if (k == -1) {
                                                                answerArray.put(answerId);
                                                            }
                                                        }
                                                        // Written back because a new array may have been
                                                        // created, either for single choice or when
                                                        // answer_ids was absent.
                                                        object.put("answer_ids", answerArray);
                                                        break;
                                                    }
                                                    reloadOtherTaskState();
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                        // The tag is set after the listener is attached, but the
                                        // listener reads it only when clicked.
                                        button.setTag(String.format("%d_%d_%d", taskTplId, answerId, taskType));
                                        button.setEnabled(!poll_done);
                                    }
                                    // Hidden choices get tag 0. reloadOtherTaskState casts this
                                    // tag for every child, so it is set whether or not an answer
                                    // exists.
                                    oneLayout.setTag(answerId);
                                }
                            }
                            // An unused slot gets tag 0, which reloadOtherTaskState counts as
                            // complete.
                            otherTaskLayout[k].setTag(taskTplId);
                            if (otherTaskArray == null) {
                                otherTaskArray = new JSONArray();
                            }
                            // Makes sure each shown template has an entry, starting with no
                            // answers, so the click handler finds it and commit sends it. Entries
                            // that came from the server keep their answers.
                            JSONObject oneObject = null;
                            for (int n = 0; otherTaskArray != null && n < otherTaskArray.length(); n++) {
                                JSONObject task = otherTaskArray.getJSONObject(n);
                                if (task.has("task_tpl_id") && task.getInt("task_tpl_id") == taskTplId) {
                                    oneObject = otherTaskArray.getJSONObject(n);
                                    break;
                                }
                            }
                            // Template id 0 gets no entry.
                            if (oneObject == null && taskTplId > 0) {
                                oneObject = new JSONObject();
                                oneObject.put("task_tpl_id", taskTplId);
                                oneObject.put("answer_ids", new JSONArray());
                                otherTaskArray.put(oneObject);
                            }
                        }
                        reloadOtherTaskState();
                    }
                }
                // The (int) cast in the listener unboxes this Integer tag. A hidden slot has tag
                // 0.
                voteActorLayout[j].setTag(actorId);
                voteActorLayout[j].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each click replaces the selection, so only one actor is ever chosen.
                        voteActorArray = new JSONArray();
                        voteActorArray.put((int) v.getTag());
                        reloadVoteActorState();
                    }
                });
                // Called after setOnClickListener, which makes the view clickable, so polling_done
                // can turn clicks off again.
                voteActorLayout[j].setClickable(!poll_done);
            }
            reloadVoteActorState();

            // This grid uses the same script actors list, so each slot's tag is an actor id.
            for (int i = 0; i < votePlayerLayout.length; i++) {
                JSONObject actor = (actors == null || actors.length() <= i) ? null : actors.getJSONObject(i);
                int userId = (actor == null || !actor.has("id")) ? 0 : actor.getInt("id");
                votePlayerLayout[i].setVisibility(actor == null ? View.GONE : View.VISIBLE);
                if (actor != null) {
                    ImageView imageView = (ImageView) votePlayerLayout[i].findViewWithTag("icon");
                    String image_url = actor.has("cover_url_thumb") ? actor.getString("cover_url_thumb") : "";
                    ImageLoader.getInstance().displayImage(image_url, imageView, App.getOptions());
                    TextView textView = (TextView) votePlayerLayout[i].findViewWithTag("name");
                    textView.setText(actor.has("name") ? actor.getString("name") : "");
                }
                votePlayerLayout[i].setTag(userId);
                votePlayerLayout[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        votePlayerArray = new JSONArray();
                        votePlayerArray.put((int) v.getTag());
                        reloadVotePlayerState();
                    }
                });
                votePlayerLayout[i].setClickable(!poll_done);
            }

            reloadVotePlayerState();
        } catch (JSONException e) {

        }
    }

    /**
     * Shows the signal image on each actor slot whose tag is in voteActorArray. For example, a
     * selection of [4] marks only the slot tagged 4.
     */
    private void reloadVoteActorState() {
        try {
            for (int j = 0; j < voteActorLayout.length; j++) {
                ImageView imageView = (ImageView) voteActorLayout[j].findViewWithTag("signal");
                int index = -1;
                for (int i = 0; voteActorArray != null && i < voteActorArray.length(); i++) {
                    if (voteActorArray.getInt(i) == (int) voteActorLayout[j].getTag()) {
                        index = i;
                        break;
                    }
                }
                imageView.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * For each task slot, finds the answer list by the slot's template id, updates
     * allTaskComplete, and turns each choice's checkbox on or off. For example, template 12 with
     * [5] and template 13 with [] give false.
     */
    private void reloadOtherTaskState() {
        try {
            // Reset to true here, then ANDed with each slot's result.
            allTaskComplete = true;
            for (int j = 0; j < otherTaskLayout.length; j++) {
                int taskTplId = (int) otherTaskLayout[j].getTag();
                // A template with no entry is treated as having no answers.
                JSONArray answerArray = new JSONArray();
                for (int i = 0; otherTaskArray != null && i < otherTaskArray.length(); i++) {
                    JSONObject object = otherTaskArray.getJSONObject(i);
                    if (!object.has("task_tpl_id") || object.getInt("task_tpl_id") != taskTplId) {
                        continue;
                    }
                    answerArray = object.has("answer_ids") ? object.getJSONArray("answer_ids") : new JSONArray();
                    break;
                }
                // Slots tagged 0 count as done, so unused slots never block commit.
                allTaskComplete &= (taskTplId == 0 || answerArray.length() > 0);

                LinearLayout choiceLayout = (LinearLayout) otherTaskLayout[j].findViewById(R.id.choice);
                for (int m = 0; m < choiceLayout.getChildCount(); m++) {
                    FrameLayout oneLayout = (FrameLayout) choiceLayout.getChildAt(m);
                    // Matches the choice by the answer-id tag set in reloadVoteData.
                    int answerId = (int) oneLayout.getTag();
                    int index = -1;
                    for (int i = 0; i < answerArray.length(); i++) {
                        if (answerArray.getInt(i) == answerId) {
                            index = i;
                            break;
                        }
                    }
                    ImageView itemView = (ImageView) oneLayout.findViewById(R.id.cbx);
                    itemView.setImageResource(index >= 0 ? R.drawable.checkbox_on : R.drawable.checkbox_off);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same marking as reloadVoteActorState, for the second grid and votePlayerArray.
     */
    private void reloadVotePlayerState() {
        try {
            for (int j = 0; j < votePlayerLayout.length; j++) {
                ImageView imageView = (ImageView) votePlayerLayout[j].findViewWithTag("signal");
                int index = -1;
                for (int i = 0; votePlayerArray != null && i < votePlayerArray.length(); i++) {
                    if (votePlayerArray.getInt(i) == (int) votePlayerLayout[j].getTag()) {
                        index = i;
                        break;
                    }
                }
                imageView.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Needs an actor pick, a pick in the second grid and allTaskComplete, otherwise it shows a
     * toast and sends nothing. The org.json arrays are copied into Gson arrays because
     * ActionVoteDone builds a Gson JsonObject payload.
     */
    public void commitButtonClicked() {
        try {
            if (voteActorArray == null || voteActorArray.length() == 0 || !allTaskComplete || votePlayerArray == null || votePlayerArray.length() == 0) {
                NToast.shortToast(mContext, "请完成所有投票题目");
                return;
            }
            JsonArray actor_ids = new JsonArray();
            for (int i = 0; i < voteActorArray.length(); i++) {
                actor_ids.add(new JsonPrimitive(voteActorArray.getInt(i)));
            }

            JsonArray tasks = new JsonArray();
            // Every entry in otherTaskArray is sent, including server entries for templates not
            // shown in a slot. A missing task_tpl_id is sent as 0.
            for (int i = 0; otherTaskArray != null && i < otherTaskArray.length(); i++) {
                JSONObject task = otherTaskArray.getJSONObject(i);
                JSONArray answerIds = task.has("answer_ids") ? task.getJSONArray("answer_ids") : new JSONArray();
                JsonObject object = new JsonObject();
                object.addProperty("task_tpl_id", task.has("task_tpl_id") ? task.getInt("task_tpl_id") : 0);
                JsonArray jsonAnswerIds = new JsonArray();
                for (int j = 0; j < answerIds.length(); j++) {
                    jsonAnswerIds.add(new JsonPrimitive(answerIds.getInt(j)));
                }
                object.add("answer_ids", jsonAnswerIds);
                tasks.add(object);
            }

            JsonArray best_ids = new JsonArray();
            // Copied in held order, though the click handler keeps it to a single id.
            for (int i = 0; i < votePlayerArray.length(); i++) {
                best_ids.add(new JsonPrimitive(votePlayerArray.getInt(i)));
            }

            this.ActionVoteDone(actor_ids, tasks, best_ids);
        } catch (JSONException e) {
        }
    }

    // 完成投票
    private void ActionVoteDone(JsonArray actor_ids, JsonArray tasks, JsonArray best_ids) {
        // Builds the payload with actor_ids, tasks and best_ids and performs polling_done. Without
        // a subscription nothing is sent and no message is shown.
        if (GameConst.subscription != null) {
            JsonObject data = new JsonObject();
            data.add("actor_ids", actor_ids);
            data.add("tasks", tasks);
            data.add("best_ids", best_ids);
            GameConst.subscription.perform("polling_done", data);
        }
    }

    // 获取玩家和剧本信息
    private void ActionGamePlayers() {
        // Sends game_players with no payload. OnGameMessage handles messages with the game_players
        // route.
        if (GameConst.subscription != null) {
            GameConst.subscription.perform("game_players");
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate.
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * Parses the broadcast JSON and acts on its route field. Unknown routes, an empty message and
     * parse errors are all ignored.
     */
    private void OnGameMessage(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        try {
            JSONObject data = new JSONObject(msg);
            String route = (data != null && data.has("route")) ? data.getString("route") : "";
            switch (route) {
                case "game_players": {
                    SharedPreferences sharePre = this.getSharedPreferences("config", Context.MODE_PRIVATE);
                    // The user id comes from the config preferences, defaulting to 0. The first
                    // player with a matching user_id is used; if none matches, nothing changes.
                    int userId = sharePre.getInt("gameUserId", 0);

                    JSONArray players = data.has("players") ? data.getJSONArray("players") : null;
                    for (int i = 0; players != null && i < players.length(); i++) {
                        JSONObject object = players.getJSONObject(i);
                        int user_id = object.has("user_id") ? object.getInt("user_id") : 0;
                        if (user_id == userId) {
                            playerData = object;
                            reloadVoteData();

                            boolean poll_done = (playerData.has("polling_done") && playerData.getInt("polling_done") == 1);
                            // INVISIBLE rather than GONE, so the button keeps its layout space
                            // after voting.
                            commitButton.setVisibility(poll_done ? View.INVISIBLE : View.VISIBLE);
                            break;
                        }
                    }
                }
                break;
                case "game_state": {
                    // A missing state is treated as waiting, and only over closes the screen.
                    String state = data.has("state") ? data.getString("state") : "waiting";
                    if (state.equalsIgnoreCase("over")) { // 游戏已结束
                        finish();
                    }
                }
                break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // Only the commit button, registered in initViews, is handled here.
        switch (v.getId()) {
            case R.id.commit: { // 提交
                commitButtonClicked();
            }
            break;
        }
    }

}
