package cn.belbelor.spyx.server.network.http;

import org.apache.http.Header;
import org.json.JSONObject;

/** Receives the JSON answer of an {@link AsyncHttpClient} request on the main thread. */
public class JsonHttpResponseHandler {

    /** A 2xx answer; response is null when the body is not a JSON object. */
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    /** Any other status (0 when no answer came); errorResponse is the body when it is a JSON object. */
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    }
}
