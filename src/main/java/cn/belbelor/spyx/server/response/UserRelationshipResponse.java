/*
 * Holds the parsed friend-list answer, filled by Gson through its field names; SealUserInfoManager
 * turns each entry into a Friend.
 */
package cn.belbelor.spyx.server.response;

import java.util.List;

/** Answer of {@code GET /friendship/all}: the signed-in user's friends. */
public class UserRelationshipResponse {

    private int code;
    private List<ResultEntity> result;

    public int getCode() {
        return code;
    }

    public List<ResultEntity> getResult() {
        return result;
    }

    public static class ResultEntity {
        private String displayName;
        /**
         * The friend as a user: its id, nickname and portrait become the Friend's fields, and
         * displayName becomes its display name.
         */
        private GetUserInfoByIdResponse.ResultEntity user;

        public String getDisplayName() {
            return displayName;
        }

        public GetUserInfoByIdResponse.ResultEntity getUser() {
            return user;
        }
    }
}
