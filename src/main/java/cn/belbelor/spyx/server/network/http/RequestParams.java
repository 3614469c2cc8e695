/*
 * Collects form fields in insertion order and renders them as one URL-encoded string for the
 * client.
 */
package cn.belbelor.spyx.server.network.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form fields of a request, sent url-encoded in the query of a GET or the body of a POST. */
public class RequestParams {

    /**
     * A repeated key replaces the value but keeps its first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        params.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) builder.append('&');
                // Both parts are encoded as UTF-8 and a null value becomes empty, e.g. a="x y" and
                // b=null give a=x+y&b=.
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }
}
