package cn.belbelor.spyx.server.response;

/** Answer of {@code POST /friendship/invite}. */
public class FriendInvitationResponse {

    /**
     * Filled by Gson; stays 0 when the answer has no code.
     */
    private int code;

    public int getCode() {
        return code;
    }
}
