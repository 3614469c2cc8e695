// Stand-in for Umeng social's (com.umeng.socialize) UMShareAPI: fetches a platform profile from the sign-in service.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final String BASE_URL = "http://sns.playhost.example/umeng/";
    private static final int ACTION_GET_PROFILE = 2;

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    /** Calls onStart, then onComplete with the profile or onError (HTTP error, no profile) on the main thread. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        // Unlike the Umeng SDK, which signs the user in through the platform's own app or page,
        // this stub fetches the profile with one HTTP request to BASE_URL plus the platform name
        // and never calls onCancel.
        listener.onStart(platform);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Map<String, String> profile = fetch(platform);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(platform, ACTION_GET_PROFILE, profile);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(platform, ACTION_GET_PROFILE, e);
                        }
                    });
                }
            }
        }).start();
    }

    private static Map<String, String> fetch(SHARE_MEDIA platform) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + platform.name()).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            Map<String, String> profile = new HashMap<>();
            try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    profile.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            }
            return profile;
        } finally {
            conn.disconnect();
        }
    }
}
