/*
 * Shows the splash screen and keeps an offline copy of the server's splash page. When offline, it
 * shows the HTML cached under "splashHtml", or a static image if nothing is cached. When online,
 * it loads the server splash page, and 300 ms later checks whether loading has finished. If it
 * has, injected JavaScript sends the page HTML back through the syJsb bridge's savePage, and
 * onEventMainThread stores it for next time; if not, the cached copy is shown instead. Separately,
 * a 500 ms fade-in is followed by a 2 s delay, after which MainActivity starts and this activity
 * finishes.
 */
package com.norbelia.boc.view;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.widget.ImageView;

import com.norbelia.boc.R;
import com.norbelia.boc.app.CfgMgr;
import com.norbelia.boc.model.MsgEvent;
import com.norbelia.boc.util.L;
import com.norbelia.boc.util.MyNetworkUtils;
import com.norbelia.boc.util.MyPrefUtils;
import com.norbelia.boc.util.MyUiUtils;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseActivity {
	private final static String TAG = "WelcomeActivity";
	private View mView;
	private HTML5WebView mWebView = null;
	private WebAppInterface mJsBridge = null;
	private String mSplashHtml;
	private Timer timer;
	private ImageView mSplashTopImage;
	/**
	 * The handler is tied to the main looper, so the timer thread's message is handled on the UI
	 * thread, where the WebView may be touched.
	 */
	private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MsgEvent.SAVE_PAGE:
					int progressNum = mWebView.getProgress();
					// Progress below 100 at the single 300 ms check counts as a slow load and
					// falls back to the cache; the check is not retried.
					if(progressNum != 100) {
						SharedPreferences sharedPref = MyPrefUtils.getPrefs(WelcomeActivity.this, "userinfo");
						mSplashHtml = sharedPref.getString("splashHtml", "");
						if (TextUtils.isEmpty(mSplashHtml)) {
							mWebView.setVisibility(View.GONE);
							mSplashTopImage.setVisibility(View.VISIBLE);
						} else {
							mWebView.loadData(mSplashHtml, "text/html; charset=UTF-8", null);
						}
					}else {
						// This rebuilds the document as a string and calls the bridge. The HTML
						// then goes through savePage and the SAVE_PAGE event to onEventMainThread,
						// which persists it.
						mWebView.loadUrl("javascript:window.syJsb.savePage('<!doctype html><html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
					}
					L.d(TAG,"testuser测试引导页进度"+progressNum);
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		L.d(TAG, "onCreate()");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mView = View.inflate(this, R.layout.activity_welcome, null);
		setContentView(mView);
		// initView must run first, because both branches below use mWebView and mSplashTopImage.
		initView();
		if (!isInOnline()) {

			SharedPreferences sharedPref = MyPrefUtils.getPrefs(this, "userinfo");
			mSplashHtml = sharedPref.getString("splashHtml", "");
			if(TextUtils.isEmpty(mSplashHtml)) {
				mWebView.setVisibility(View.GONE);
				mSplashTopImage.setVisibility(View.VISIBLE);
			} else {
				mWebView.loadData(mSplashHtml, "text/html; charset=UTF-8", null);
			}
		} else {
			launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=splash&op=splash_boc");
			checkSplashLoadFinished();
		}
		// The fade-in runs in both branches. The jump to MainActivity comes about 2.5 s later (500
		// ms fade plus 2000 ms delay), whether or not the page has loaded.
		showSplashScreen();
	}

	private void showSplashScreen() {
		L.v(TAG, "显示欢迎画面");
		//欢迎页的渐变效果
		AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
		aa.setDuration(500);
		mView.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				//在这里让欢迎页面渐变效果完成后，再停留两秒跳转，不阻塞主线程。
				mUIHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						jump();
					}
				}, 2000);
			}
		});
	}
	private void jump() {
		// This forwards this activity's launch intent, then finishes so that Back does not return
		// to the splash.
		MyUiUtils.startActivity(this, MainActivity.class, getIntent());
		finish();
	}
	@SuppressWarnings("deprecation")
	public void initView() {
		// The null checks make initView safe to repeat without adding the JavaScript interface
		// twice.
		if(mWebView == null) {
			mWebView = findViewById(R.id.welcomewebView);//获取首次加载画面所需的WebView
		}
		mSplashTopImage = findViewById(R.id.splash_top);
		if(mJsBridge == null) {
			mJsBridge = new WebAppInterface(this);//处理JS对本地方法的调用
			// The name "syJsb" must match the window.syJsb used by the JavaScript injected in
			// mUIHandler.
			mWebView.addJavascriptInterface(mJsBridge, "syJsb");
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void launchWebView(String initUrl) {
		// launch WebView if available
		if (TextUtils.isEmpty(initUrl)) {
			initUrl = CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=index";
		}
		if (initUrl.contains("?")) {
			initUrl += CfgMgr.getExtraParams();
		} else {
			initUrl += "?" + CfgMgr.getExtraParams();
		}
		// After the steps above initUrl is never empty, so this block always runs.
		if (!TextUtils.isEmpty(initUrl)) {
			L.d(TAG, "launch webview: url = " + initUrl);

			final WebSettings ws = mWebView.getSettings();
			ws.setDefaultTextEncodingName("UTF-8");
			ws.setDisplayZoomControls(false);
			ws.setAllowFileAccess(true);
			ws.setAppCacheEnabled(true);
			ws.setAppCachePath(CfgMgr.getAppCacheDir());
			ws.setDatabaseEnabled(true);
			mWebView.setHistoryEnabled(true);
			mWebView.setBackKeyEnabled(true);
			mWebView.loadUrl(initUrl);
			L.v(TAG, "User-Agent: " + ws.getUserAgentString());
		}
	}

	public boolean isInOnline() {
		return MyNetworkUtils.isNetworkConnected(this);
	}

	public void checkSplashLoadFinished() {
		// This is a one-shot timer: the task posts SAVE_PAGE once, then cancels its own timer.
		timer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				mUIHandler.sendEmptyMessage(MsgEvent.SAVE_PAGE);
				timer.cancel();
				timer.purge();
			}
		};
		timer.schedule(tt,300);
	}

	@Override
	public void onEventMainThread(MsgEvent.Event event) {
		switch ((Integer) event.message) {
			case MsgEvent.SAVE_PAGE:
				L.d(TAG,"testuserceshi"+event.p1);
				SharedPreferences sharedPref = MyPrefUtils.getPrefs(this, "userinfo");
				// apply writes in the background. The stored HTML is read on a later launch when
				// offline, or when the page loads too slowly.
				sharedPref.edit().putString("splashHtml", event.p1.toString()).apply();
				break;
		}

	}

}
