/*
 * Shows the RongCloud home page in an in-app WebView with JavaScript, wide viewport, overview mode
 * and zoom turned on. onCreate sets up the view and starts the load through the inner client.
 * While a page loads, the client shows a blocking progress dialog and disables the WebView. When
 * loading ends, it dismisses the dialog and re-enables the view, and links keep loading in the
 * same WebView.
 */
package cn.belbelor.spyx.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.belbelor.spyx.R;

@SuppressLint("SetJavaScriptEnabled")
public class RongWebActivity extends BaseActivity {

    private WebView mWebView = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rong_web);
        setTitle(R.string.rongcloud_web);
        mWebView = (WebView) findViewById(R.id.rongweb_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        MyWebViewClient webViewClient = new MyWebViewClient();
        // With no dialog created yet, both onPageFinished calls find progressDialog null and do
        // nothing. The shouldOverrideUrlLoading call is what starts the load, because it calls
        // loadUrl on mWebView.
        webViewClient.onPageFinished(mWebView, "http://rongcloud.cn/");
        webViewClient.shouldOverrideUrlLoading(mWebView, "http://rongcloud.cn/");
        webViewClient.onPageFinished(mWebView, "http://rongcloud.cn/");
        // From here on, page events and link clicks for this WebView go through the dialog
        // handling below.
        mWebView.setWebViewClient(webViewClient);

    }

    class MyWebViewClient extends WebViewClient{


        /**
         * Non-null only between onPageStarted and onPageFinished. onPageFinished resets it to null
         * so that the next page start creates a fresh dialog.
         */
        ProgressDialog progressDialog = null;

        public MyWebViewClient() {

        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(progressDialog==null){
                progressDialog = new ProgressDialog(RongWebActivity.this);
                progressDialog.setMessage("Please wait...");
                progressDialog.show();
                mWebView.setEnabled(false);// 加载网页时禁用WebView

            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(progressDialog!=null&&progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog=null;
                mWebView.setEnabled(true);// 关闭dialog的时候重新启用WebView
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);// 使用当前WebView加载网页
            // Returning true tells WebView the URL was handled here, so the link opens in this
            // view instead of being passed to another app.
            return true;
        }
    }
}
