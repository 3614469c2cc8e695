package cn.belbelor.spyx.server.response;

import java.util.List;

/** Answer of {@code GET /user/search?nickname=}: the users whose nickname matches. */
public class GetUserInfosResponse {

    private int code;
    private List<ResultEntity> result;

    public int getCode() {
        return code;
    }

    public List<ResultEntity> getResult() {
        return result;
    }

    /**
     * Adds nothing; each found user parses exactly like a single user.
     */
    public static class ResultEntity extends GetUserInfoByIdResponse.ResultEntity {
    }
}
