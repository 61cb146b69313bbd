/*
 * A WebView with JavaScript and DOM storage turned on. It reports page start, finish and error to
 * EventBus subscribers as MsgEvent.Event carrying the URL and the view's context. It hosts
 * fullscreen HTML5 video by hiding itself and adding the page's custom view to the activity's
 * content frame. Back navigation has two routes: customGoBack, which prefers a back URL set
 * through setBackUrl, and the back key, which walks history only after setBackKeyEnabled(true).
 * mHistoryEnabled is only stored and read through its accessors here.
 */
package com.norbelia.boc.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norbelia.boc.model.MsgEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 支持HTML5全屏视频、页面回退地址和加载事件（通过EventBus通知）的WebView
 */
public class HTML5WebView extends WebView {
    private boolean mHistoryEnabled = false;
    private boolean mBackKeyEnabled = false;
    // 页面通过JavaScript接口设置的回退地址
    private String mBackUrl = "";
    // HTML5全屏视图
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The context travels with the event so a subscriber can match it to its own
                // activity.
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_WEBVIEW_LOAD_STARTED, url, getContext()));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_WEBVIEW_LOAD_FINISHED, url, getContext()));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Posts the failing URL with MSG_WEBVIEW_LOAD_FAILED. errorCode and description
                // are not passed on.
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_WEBVIEW_LOAD_FAILED, failingUrl, getContext()));
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is already shown is refused at once by
                // telling its callback the view is hidden. Only one custom view is attached at a
                // time.
                if (mCustomView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                mCustomView = view;
                mCustomViewCallback = callback;
                // Requires the WebView to have been created with an Activity context. The custom
                // view fills the content frame, and this WebView stays GONE until hideCustomView.
                ViewGroup content = ((Activity) getContext()).findViewById(android.R.id.content);
                content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                HTML5WebView.this.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }
        });
    }

    public boolean inCustomView() {
        return mCustomView != null;
    }

    /**
     * mCustomView is cleared before detaching, so inCustomView reports false immediately and a
     * repeated call returns early. The WebView is then shown again and the stored callback is told
     * the view is gone.
     */
    public void hideCustomView() {
        if (mCustomView == null) {
            return;
        }
        View view = mCustomView;
        mCustomView = null;
        ((ViewGroup) view.getParent()).removeView(view);
        setVisibility(View.VISIBLE);
        mCustomViewCallback.onCustomViewHidden();
    }

    public void setHistoryEnabled(boolean enabled) {
        mHistoryEnabled = enabled;
    }

    public boolean isHistoryEnabled() {
        return mHistoryEnabled;
    }

    public void setBackKeyEnabled(boolean enabled) {
        mBackKeyEnabled = enabled;
    }

    /**
     * An empty or null value means there is no back URL.
     */
    public void setBackUrl(String backUrl) {
        mBackUrl = backUrl;
    }

    public String getBackUrl() {
        return mBackUrl;
    }

    /**
     * 标题栏回退按钮：有回退地址时打开该地址，否则回到上一页
     */
    public void customGoBack() {
        if (mBackUrl != null && mBackUrl.length() > 0) {
            loadUrl(mBackUrl);
        } else if (canGoBack()) {
            goBack();
        }
    }

    /**
     * 返回键：能回退时在页面历史中回退
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the back key is disabled or there is no history, the key goes to super, so the
        // activity's own back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && mBackKeyEnabled && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
