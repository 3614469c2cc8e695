/*
 * Runs one game room, identified by the code in the "room_info" extra. connect subscribes to the
 * game channel and turns each received message into a package broadcast, and the receiver
 * registered in onCreate hands that message on the main thread to onGameMessage. onGameMessage
 * dispatches by route to the title, state, player, clue and timeline reloads. gameInfo, players,
 * state and clueMenuId hold the latest server picture between messages, and values put into the
 * shared GameConst statics are cleared in onDestroy. Six tab buttons switch six panels by index
 * through showPanel.
 */
package cn.belbelor.spyx.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.belbelor.spyx.GameConst;
import cn.belbelor.spyx.R;
import cn.belbelor.spyx.SealUserInfoManager;
import cn.belbelor.spyx.ui.adapter.InviteFriendListAdapter;
import cn.belbelor.spyx.ui.adapter.NewTextReplyAdapter;
import cn.belbelor.spyx.ui.fragment.GameConversationFragment;
import cn.belbelor.spyx.ui.fragment.ProofFragment;
import cn.belbelor.spyx.ui.fragment.ProofMenuFragment;
import cn.belbelor.spyx.ui.fragment.ScriptInGameFragment;
import cn.belbelor.spyx.ui.fragment.StateLineFragment;
import cn.belbelor.spyx.ui.fragment.TimeLineFragment;

import com.google.gson.JsonElement;
import com.hosopy.actioncable.ActionCable;
import com.hosopy.actioncable.Channel;
import com.hosopy.actioncable.Consumer;
import com.hosopy.actioncable.Subscription;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game room: joins the game over the cable, rebroadcasts every channel message and routes it
 * to the panels (members, script, stages, clues, chat, invite).
 */
public class GameRoomActivity extends BaseActivity implements View.OnClickListener {

    /**
     * TABS and PANELS are parallel arrays: the tab at index i shows the panel at index i, so both
     * must keep the same length and order. Index 0 is the members list and index 1 is the script.
     */
    private static final int[] TABS = {R.id.tab_members, R.id.tab_script, R.id.tab_stage, R.id.tab_proof, R.id.tab_chat, R.id.tab_invite};
    private static final int[] PANELS = {R.id.room_members, R.id.room_script, R.id.room_stage, R.id.room_clues, R.id.room_chat, R.id.room_invite};

    private JSONObject gameInfo;
    private JSONArray players;
    /**
     * Defaults to empty so that the title, the channel parameter and the chat target id still
     * build when the extra has no code.
     */
    private String code = "";
    private String state = "";
    /**
     * Set on the first polling state and never cleared in this class, so one room opens the vote
     * screen at most once.
     */
    private boolean voteOpened;
    /**
     * Id of the clue room currently shown in the proof panel, or 0 when none; it lets a clue_menus
     * update keep the same room open.
     */
    private int clueMenuId;

    private Consumer consumer;
    private BroadcastReceiver receiver;
    private List<UserInfo> members = new ArrayList<UserInfo>();
    private NewTextReplyAdapter membersAdapter;
    private InviteFriendListAdapter inviteAdapter;

    private ScriptInGameFragment scriptFragment;
    private StateLineFragment stateLineFragment;
    private ProofMenuFragment proofMenuFragment;
    private ProofFragment proofFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_room);
        setHeadVisibility(View.GONE);

        // A malformed extra leaves gameInfo null and code empty; the later reads check gameInfo
        // for null.
        try {
            gameInfo = new JSONObject(getIntent().getStringExtra("room_info"));
            code = gameInfo.has("code") ? gameInfo.getString("code") : "";
        } catch (JSONException e) {
        }
        reloadTitle();

        membersAdapter = new NewTextReplyAdapter(mContext, members);
        ((ListView) findViewById(R.id.room_members)).setAdapter(membersAdapter);
        inviteAdapter = new InviteFriendListAdapter(mContext);
        inviteAdapter.setGameInfo(gameInfo);
        ((ListView) findViewById(R.id.room_invite)).setAdapter(inviteAdapter);
        // Called with null so the members list starts empty and the shared conversation info holds
        // only the chat target id until players arrive.
        reloadPlayers(null);

        scriptFragment = new ScriptInGameFragment();
        stateLineFragment = new StateLineFragment();
        proofMenuFragment = new ProofMenuFragment();
        proofFragment = new ProofFragment();
        GameConversationFragment chatFragment = new GameConversationFragment();
        // The target id game_<code> matches the target_id that reloadPlayers publishes, which ties
        // the player names and icons to this chat room.
        chatFragment.setUri(Uri.parse("rong://" + getPackageName() + "/conversation/chatroom?targetId=game_" + code));
        chatFragment.setMessageListener(new GameConversationFragment.ReceiveMessageListener() {
            @Override
            public void onReceiveMessage(Message message) {
                // Marks the chat tab while the chat panel is hidden; showPanel clears the mark.
                if (findViewById(R.id.room_chat).getVisibility() != View.VISIBLE) {
                    ((Button) findViewById(R.id.tab_chat)).setTextColor(getResources().getColor(R.color.red_text_color));
                }
            }
        });
        getSupportFragmentManager().beginTransaction()
                .add(R.id.room_script, scriptFragment)
                .add(R.id.room_stage, stateLineFragment)
                .add(R.id.room_proof_menu, proofMenuFragment)
                .add(R.id.room_proof, proofFragment)
                .add(R.id.room_chat, chatFragment)
                .commit();

        for (int id : TABS) {
            findViewById(id).setOnClickListener(this);
        }
        // Starts on the members panel; reloadState moves to the script panel once the state leaves
        // waiting.
        showPanel(0);

        // Channel messages come in on the socket's thread; the room takes them, like the vote
        // screens, from the broadcast on the main thread.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("AC_Channel_Msg".equals(intent.getStringExtra("type"))) {
                    onGameMessage(intent.getStringExtra("data"));
                }
            }
        };
        // Registered before connect so that a receiver already exists when the first channel
        // message is broadcast; the action matches the one connect sends.
        registerReceiver(receiver, new IntentFilter(getPackageName() + ".RECEIVER"));

        connect();
    }

    private void connect() {
        try {
            // The game token stored at login, or an empty string if there is none, goes into the
            // cable connection's query.
            String token = getSharedPreferences("config", MODE_PRIVATE).getString("gameToken", "");
            consumer = ActionCable.createConsumer(new URI("ws://game-server.example:28080/cable?token=" + token), new Consumer.Options());
            Channel channel = new Channel("GameChannel");
            // The room code tells the channel which game this subscription joins.
            channel.addParam("code", code);
            final Subscription subscription = consumer.getSubscriptions().create(channel);
            subscription.onReceived(new Subscription.ReceivedCallback() {
                @Override
                public void call(JsonElement data) {
                    // Runs on the socket's thread and only forwards the raw JSON text; all parsing
                    // happens later in onGameMessage on the main thread.
                    Intent intent = new Intent(getPackageName() + ".RECEIVER");
                    intent.putExtra("type", "AC_Channel_Msg");
                    intent.putExtra("data", data.toString());
                    sendBroadcast(intent);
                }
            });
            // Kept in the shared static before connecting, and cleared again in onDestroy.
            GameConst.subscription = subscription;
            consumer.connect();
        } catch (URISyntaxException e) {
        }
    }

    private void onGameMessage(String msg) {
        try {
            JSONObject data = new JSONObject(msg);
            // A message with no route or an unknown route falls through the switch and changes
            // nothing. Any JSONException ends the handling of that message silently.
            String route = data.has("route") ? data.getString("route") : "";
            switch (route) {
                case "game_info":
                    // A full snapshot replaces gameInfo and refreshes every panel that reads it.
                    // The state is applied last, so reloadState sees the new play when it decides
                    // on the vote screen.
                    gameInfo = data.getJSONObject("game");
                    reloadTitle();
                    scriptFragment.reloadGameInfo(gameInfo);
                    stateLineFragment.setStateLineData(gameInfo.has("stage_lines") ? gameInfo.getJSONArray("stage_lines") : null);
                    inviteAdapter.setGameInfo(gameInfo);
                    reloadState(gameInfo.has("state") ? gameInfo.getString("state") : "");
                    break;
                case "game_state":
                    reloadState(data.has("state") ? data.getString("state") : "");
                    break;
                case "game_players":
                    reloadPlayers(data.has("players") ? data.getJSONArray("players") : null);
                    break;
                case "clue_menus":
                    // AP defaults to 0 when absent and is shown on both the menu panel and the
                    // proof panel.
                    int ap = data.has("ap") ? data.getInt("ap") : 0;
                    proofMenuFragment.reloadProofMenu(data.has("clue_menus") ? data.getJSONArray("clue_menus") : null,
                            data.has("clue_records") ? data.getJSONArray("clue_records") : null);
                    proofMenuFragment.reloadAPCount(ap);
                    proofFragment.reloadAPCount(ap);
                    // Inside a clue room the proof panel keeps showing that room, with its new data.
                    JSONArray menus = proofMenuFragment.getProofMenus();
                    JSONObject menu = null;
                    // Keeps the last menu whose id equals clueMenuId. Example: with clueMenuId 5
                    // and menus with ids 3 and 5, the id-5 menu is chosen. With clueMenuId 0 and
                    // no menu of id 0, menu stays null and the proof panel returns to the category
                    // view.
                    for (int i = 0; menus != null && i < menus.length(); i++) {
                        menu = menus.getJSONObject(i).getInt("id") == clueMenuId ? menus.getJSONObject(i) : menu;
                    }
                    reloadProofs(menu);
                    break;
                case "enter_clue_menu":
                    // A null clue_menu means the player has left the clue room.
                    reloadProofs(data.isNull("clue_menu") ? null : data.getJSONObject("clue_menu"));
                    break;
                case "timelines":
                    // Only the timelines of the player selected in the timeline panel are shown.
                    TimeLineFragment timeline = (TimeLineFragment) getSupportFragmentManager().findFragmentById(R.id.time_line);
                    // A null or missing user_id becomes 0, and such a message is always applied.
                    // Example: if player 7 is selected, a message for player 9 is dropped, while a
                    // message for 7 or with no user id updates the script panel. Without a
                    // timeline fragment every message is applied.
                    int userId = data.isNull("user_id") ? 0 : data.getInt("user_id");
                    if (timeline == null || userId == 0 || userId == timeline.getSelectedUserId()) {
                        scriptFragment.reloadSelfIntroduction(data.isNull("introduction") ? "" : data.getString("introduction"));
                        scriptFragment.reloadTimelineData(data.has("timelines") ? data.getJSONArray("timelines") : null);
                    }
                    break;
            }
        } catch (JSONException e) {
        }
    }

    private void reloadTitle() {
        try {
            // A missing gameInfo, play or title gives an empty title, so the label still shows the
            // room code.
            JSONObject play = gameInfo != null && gameInfo.has("play") ? gameInfo.getJSONObject("play") : null;
            String title = play != null && play.has("title") ? play.getString("title") : "";
            ((TextView) findViewById(R.id.title_label)).setText(String.format("%s  房间号：%s", title, code));
        } catch (JSONException e) {
        }
    }

    /** Shows the members while waiting and the script once playing; opens the vote screen once in polling. */
    private void reloadState(String newState) throws JSONException {
        // The panel switches only on a real change, compared ignoring case, so a repeated state
        // does not pull the user off a tab they chose. Example: "" to "waiting" shows the members;
        // "waiting" to "playing" shows the script; a second "playing" changes nothing.
        if (!newState.equalsIgnoreCase(state)) {
            showPanel(newState.equalsIgnoreCase("waiting") ? 0 : 1);
        }
        state = newState;
        // The play data is required because the vote screen receives it as its "script_info"
        // extra.
        if (state.equalsIgnoreCase("polling") && !voteOpened && gameInfo != null && gameInfo.has("play")) {
            voteOpened = true;
            // Type 1 selects the pager vote screen; any other type, or a missing one, selects the
            // single vote screen.
            boolean voice = gameInfo.has("type") && gameInfo.getInt("type") == 1;
            Intent intent = new Intent(mContext, voice ? GameVotePagerActivity.class : GameVoteActivity.class);
            intent.putExtra("script_info", gameInfo.getJSONObject("play").toString());
            startActivity(intent);
        }
    }

    /** Feeds the players to the members list, the timeline and the game chat's names and icons. */
    private void reloadPlayers(JSONArray players) {
        // Stored for reloadProofs, which passes these players to the proof panel.
        this.players = players;
        members.clear();
        JSONObject info = new JSONObject();
        try {
            // Besides target_id, entries are keyed by player id as "<id>_name" and "<id>_icon".
            info.put("target_id", "game_" + code);
            JSONObject play = gameInfo != null && gameInfo.has("play") ? gameInfo.getJSONObject("play") : null;
            JSONArray actors = play != null && play.has("actors") ? play.getJSONArray("actors") : null;
            for (int i = 0; players != null && i < players.length(); i++) {
                JSONObject player = players.getJSONObject(i);
                String rongId = player.isNull("rong_id") ? "" : player.getString("rong_id");
                // A null or empty rong_id falls back to user_id; for example, rong_id null and
                // user_id 42 gives the id "42".
                rongId = rongId.length() > 0 ? rongId : player.getString("user_id");
                String headUrl = player.isNull("user_headimgurl") ? "" : player.getString("user_headimgurl");
                members.add(new UserInfo(rongId, player.has("user_name") ? player.getString("user_name") : "", Uri.parse(headUrl)));
                for (int j = 0; actors != null && j < actors.length(); j++) {
                    JSONObject actor = actors.getJSONObject(j);
                    // A player without an actor_id still gets a list entry, but no name or icon in
                    // the conversation info.
                    if (!player.isNull("actor_id") && actor.has("id") && actor.getInt("id") == player.getInt("actor_id")) {
                        info.put(rongId + "_name", player.has("actor_name") ? player.getString("actor_name") : "");
                        info.put(rongId + "_icon", actor.has("cover_url_thumb") ? actor.getString("cover_url_thumb") : "");
                    }
                }
            }
        } catch (JSONException e) {
        }
        // Runs after the catch, so a malformed player still lets the entries built before it be
        // published and displayed.
        GameConst.gameConversationInfo = info;
        membersAdapter.notifyDataSetChanged();
        TimeLineFragment timeline = (TimeLineFragment) getSupportFragmentManager().findFragmentById(R.id.time_line);
        // A null players array is not passed on to the timeline.
        if (timeline != null && players != null) {
            timeline.reloadPlayersInfo(players);
        }
    }

    /** A clue room shows its proofs with the search action; no room shows the proofs by category. */
    private void reloadProofs(JSONObject menu) {
        // optInt gives 0 when the menu has no id, which is the same value as no room.
        clueMenuId = menu != null ? menu.optInt("id") : 0;
        proofFragment.showBottomViewType(menu != null ? 1 : 0);
        if (menu != null) {
            proofFragment.reloadProofMenu(menu, players);
        } else {
            // Without a room, the proofs are rebuilt from the menus the menu panel received last.
            proofFragment.reloadProofData(proofMenuFragment.getProofMenus(), players);
        }
    }

    private void showPanel(int index) {
        for (int i = 0; i < TABS.length; i++) {
            findViewById(PANELS[i]).setVisibility(i == index ? View.VISIBLE : View.GONE);
            Button tab = (Button) findViewById(TABS[i]);
            // Resetting every tab's colours also clears the red mark that an incoming chat message
            // puts on the chat tab.
            tab.setBackgroundResource(i == index ? R.drawable.selected_button_border : R.drawable.normal_button_border);
            tab.setTextColor(getResources().getColor(i == index ? R.color.orange : R.color.text_color));
        }
        // The invite list is refreshed with the current friends each time its panel is shown.
        if (PANELS[index] == R.id.room_invite) {
            inviteAdapter.updateListView(SealUserInfoManager.getInstance().getFriends());
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TABS.length; i++) {
            // A view that matches no tab changes nothing.
            if (TABS[i] == v.getId()) {
                showPanel(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops further channel messages from reaching this destroyed screen.
        // Clearing the statics keeps later readers from seeing this room's subscription or chat
        // info.
        unregisterReceiver(receiver);
        GameConst.subscription = null;
        GameConst.gameConversationInfo = null;
        consumer.disconnect();
    }
}
