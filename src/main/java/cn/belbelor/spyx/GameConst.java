package cn.belbelor.spyx;

import com.hosopy.actioncable.Subscription;

import org.json.JSONObject;

/** State shared by the game screens. */
public class GameConst {

    /** The game server's setting, loaded by the home screen. */
    public static JSONObject settingObj;

    /** The cable subscription of the open game room, null outside a room. */
    public static Subscription subscription;

    /** The open room's chat: target_id, and per player's rong id its actor's name and icon. */
    public static JSONObject gameConversationInfo;
}
