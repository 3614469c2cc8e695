package cn.belbelor.spyx.server.response;

/** Answer of {@code GET /user/get_token}: the chat token of the signed-in user. */
public class GetTokenResponse {

    private int code;
    /**
     * Filled by Gson; stays null when the answer carries no result object.
     */
    private ResultEntity result;

    public int getCode() {
        return code;
    }

    public ResultEntity getResult() {
        return result;
    }

    public static class ResultEntity {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
