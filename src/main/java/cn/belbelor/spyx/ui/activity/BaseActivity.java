/*
 * Gives every screen one background-request path. request(code) can first check connectivity, then
 * runs doInBackground on a pool thread and posts the outcome through a main-looper handler to
 * onSuccess or onFailure. A state of 0 means success, and the three negative constants mark a
 * missing network, an HttpException or any other exception. Subclasses override the three hooks
 * and must let this onCreate run first, so that mContext and action are set before they use them.
 */
package cn.belbelor.spyx.ui.activity;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.belbelor.spyx.R;
import cn.belbelor.spyx.server.SealAction;
import cn.belbelor.spyx.server.network.http.HttpException;
import cn.belbelor.spyx.server.utils.CommonUtils;
import cn.belbelor.spyx.server.utils.NToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's screens: {@link #request} runs {@link #doInBackground} off the main thread and
 * hands its result to {@link #onSuccess}, or its failure state to {@link #onFailure}, on the main thread.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * The failure states passed to onFailure; each is nonzero, because 0 is what the posted
     * callback treats as success.
     */
    public static final int NETWORK_ERROR = -400;
    public static final int HTTP_ERROR = -200;
    public static final int REQUEST_ERROR = -999;

    /**
     * Static, so one cached pool serves every screen; it reuses idle threads and creates new ones
     * as requests need them.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    protected Context mContext;
    protected SealAction action;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        action = new SealAction(this);
    }

    /** Shows (View.VISIBLE) or hides the action bar. */
    public void setHeadVisibility(int visibility) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) return;
        // Any value other than VISIBLE, such as INVISIBLE or GONE, hides the bar.
        if (visibility == View.VISIBLE) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    public void request(int requestCode) {
        request(requestCode, false);
    }

    public void request(final int requestCode, boolean checkNetwork) {
        // This failure is reported at once on the caller's thread, and doInBackground never runs.
        if (checkNetwork && !CommonUtils.isNetworkConnected(mContext)) {
            onFailure(requestCode, NETWORK_ERROR, null);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                int state = 0;
                try {
                    // The id handed over is the request code in decimal, so request code 3 gives
                    // "3".
                    result = doInBackground(requestCode, String.valueOf(requestCode));
                } catch (HttpException e) {
                    result = e;
                    state = HTTP_ERROR;
                } catch (Exception e) {
                    result = e;
                    state = REQUEST_ERROR;
                }
                // Copied into finals because the posted Runnable can only capture effectively
                // final locals.
                final Object answer = result;
                final int failure = state;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == 0) {
                            onSuccess(requestCode, answer);
                        } else {
                            onFailure(requestCode, failure, answer);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on a pool thread, so overrides must not touch views; this default returns null, which
     * onSuccess then receives.
     */
    public Object doInBackground(int requestCode, String id) throws HttpException {
        return null;
    }

    public void onSuccess(int requestCode, Object result) {
    }

    /** Reports the network and HTTP failures that a screen hands on. */
    public void onFailure(int requestCode, int state, Object result) {
        // REQUEST_ERROR shows nothing here; a screen that wants to report it must override this
        // method.
        if (state == NETWORK_ERROR) {
            NToast.shortToast(mContext, R.string.network_not_available);
        } else if (state == HTTP_ERROR) {
            NToast.shortToast(mContext, "请求失败");
        }
    }
}
