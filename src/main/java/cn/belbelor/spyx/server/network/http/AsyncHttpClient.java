/*
 * Runs form-encoded HTTP requests on a cached thread pool and reports each answer as a JSON object
 * to a handler on the main thread. get and post build the URL or body from RequestParams and call
 * send, which copies the default headers, makes the exchange, collects status, headers and body
 * text, and parses the body when it is a JSON object. deliver then picks onSuccess or onFailure.
 * The shared instance is made lazily under a lock, and read also serves the blocking server calls.
 */
package cn.belbelor.spyx.server.network.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared client: requests run on a background thread, handlers are called on the main thread. */
public class AsyncHttpClient {

    private static AsyncHttpClient instance;

    /**
     * Default headers, guarded by this object's lock; send copies them, so a request keeps the
     * headers it was queued with.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * synchronized so that two first callers cannot build two clients.
     */
    public static synchronized AsyncHttpClient getInstance() {
        if (instance == null) {
            instance = new AsyncHttpClient();
        }
        return instance;
    }

    /** Sent with every later request; a header of the same name is replaced. */
    public synchronized void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void get(String url, JsonHttpResponseHandler handler) {
        get(url, null, handler);
    }

    public void get(String url, RequestParams params, JsonHttpResponseHandler handler) {
        String query = params != null ? params.toString() : "";
        // Empty params leave the URL as is; otherwise the query is joined with & when the URL
        // already has a ?, e.g. "/a?x=1" plus "y=2" gives "/a?x=1&y=2".
        send("GET", query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null, handler);
    }

    public void post(String url, RequestParams params, JsonHttpResponseHandler handler) {
        // Null params still send an empty body, so a POST always writes a form body and content
        // type.
        send("POST", url, params != null ? params.toString() : "", handler);
    }

    public void post(Context context, String url, RequestParams params, JsonHttpResponseHandler handler) {
        post(url, params, handler);
    }

    private void send(final String method, final String url, final String body, final JsonHttpResponseHandler handler) {
        final Map<String, String> requestHeaders;
        synchronized (this) {
            requestHeaders = new LinkedHashMap<>(headers);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Status stays 0 and the headers stay empty when the connection fails before an
                // answer.
                int status = 0;
                Header[] responseHeaders = new Header[0];
                String text = null;
                Throwable error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.getBytes("UTF-8"));
                        }
                    }
                    status = connection.getResponseCode();
                    List<Header> list = new ArrayList<>();
                    for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                        for (String value : field.getValue()) {
                            // The status line is listed under a null key and is left out.
                            if (field.getKey() != null) list.add(new BasicHeader(field.getKey(), value));
                        }
                    }
                    responseHeaders = list.toArray(new Header[0]);
                    // From 400 up the body is read from the error stream; 3xx bodies come from the
                    // input stream yet are still delivered as failures.
                    text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                } catch (IOException e) {
                    error = e;
                }
                JSONObject json = null;
                try {
                    // Only text beginning with { is parsed; arrays, plain text or no body give a
                    // null object without an error.
                    json = text != null && text.trim().startsWith("{") ? new JSONObject(text) : null;
                } catch (JSONException e) {
                    // An I/O error takes priority over a parse error.
                    error = error != null ? error : e;
                }
                deliver(handler, status, responseHeaders, json, error);
            }
        });
    }

    private void deliver(final JsonHttpResponseHandler handler, final int status, final Header[] headers,
                         final JSONObject json, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null && status >= 200 && status < 300) {
                    handler.onSuccess(status, headers, json);
                } else {
                    // Without a throwable, a non-2xx status gets an HttpException built from
                    // status and object, e.g. 404 with {"code":404} gives the message 404
                    // {"code":404}.
                    handler.onFailure(status, headers, error != null ? error : new HttpException(status, String.valueOf(json)), json);
                }
            }
        });
    }

    /** The stream's text (UTF-8), or null without a stream. */
    public static String read(InputStream in) throws IOException {
        if (in == null) return null;
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
