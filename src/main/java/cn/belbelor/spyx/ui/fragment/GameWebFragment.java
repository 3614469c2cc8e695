/*
 * Wraps a WebView with JavaScript turned on. setUrl stores the address and loads it at once when
 * the view exists; otherwise onCreateView loads the stored address.
 */
package cn.belbelor.spyx.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A page of the web, given by {@link #setUrl}, before or after the view exists. */
public class GameWebFragment extends Fragment {

    private String url;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links followed in the page load inside this view instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        if (url != null) {
            webView.loadUrl(url);
        }
        return webView;
    }

    public void setUrl(String url) {
        this.url = url;
        // A null url is stored, but nothing is loaded.
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }
}
