package cn.belbelor.spyx.server.response;

/** Answer of {@code GET /user/{id}}. */
public class GetUserInfoByIdResponse {

    private int code;
    private ResultEntity result;

    public int getCode() {
        return code;
    }

    public ResultEntity getResult() {
        return result;
    }

    /** A user as the app server describes it; also the {@code user} of a friendship. */
    public static class ResultEntity {
        private String id;
        private String nickname;
        private String portraitUri;

        public String getId() {
            return id;
        }

        public String getNickname() {
            return nickname;
        }

        public String getPortraitUri() {
            return portraitUri;
        }

        public void setPortraitUri(String portraitUri) {
            this.portraitUri = portraitUri;
        }
    }
}
