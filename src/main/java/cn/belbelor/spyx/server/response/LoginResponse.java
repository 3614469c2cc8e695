package cn.belbelor.spyx.server.response;

/** Answer of {@code POST /user/game_login}. */
public class LoginResponse {

    /**
     * Only the code is read; SealAction takes the session cookie from the headers.
     */
    private int code;

    public int getCode() {
        return code;
    }
}
