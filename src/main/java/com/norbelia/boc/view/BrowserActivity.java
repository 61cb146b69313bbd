/*
 * Hosts the app's web pages in an HTML5WebView and lets page script drive native features: code
 * scanning, photo capture and upload, sharing, WeChat and Alipay payment, downloads and toolbar
 * state. Script requests and app-wide notices arrive as EventBus events. onEvent acts on them
 * directly, while onEventMainThread forwards most of them to mUIHandler, whose switch does the UI
 * work. Every page load goes through launchWebView, which shows a bundled failure page when
 * offline and otherwise appends CfgMgr's extra parameters. Load-start and load-finish events then
 * clear history, highlight the toolbar, set the title bar and the back button, while server checks
 * toggle the cart and member red dots.
 */
package com.norbelia.boc.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.norbelia.boc.R;
import com.norbelia.boc.app.AppMgr;
import com.norbelia.boc.app.CfgMgr;
import com.norbelia.boc.model.MsgEvent;
import com.norbelia.boc.util.L;
import com.norbelia.boc.util.MyHttpUtils;
import com.norbelia.boc.util.MyNetworkUtils;
import com.norbelia.boc.util.MyPrefUtils;
import com.norbelia.boc.util.MyStringUtils;
import com.norbelia.boc.util.MyTimeUtils;
import com.norbelia.boc.util.MyToastUtils;
import com.norbelia.boc.util.MyUiUtils;
import com.norbelia.boc.util.PayResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the WebView's DownloadListener and as the click listener for the toolbar, menu
 * and back buttons. initView must run before the other methods here, since most of them
 * dereference the views, the bridge or mSharedPref that it assigns.
 */
public class BrowserActivity extends BaseActivity implements DownloadListener, View.OnClickListener {
    /**
     * Assigned once in initView from the layout; every load, script callback and history change in
     * this class goes through this single view.
     */
    private HTML5WebView mWebView = null;
    public static final String ARG_URL = "loadUrl";
    public static final String IMAGE_UNSPECIFIED = "image/*";
    // 微信App接口
    private IWXAPI wxApi;
    /**
     * Filled from the url_success field of the WeChat pay info just before the request is sent,
     * and loaded when a WX_PAY_OK event arrives; it stays empty until a payment has started.
     */
    private String wxPaySuccessUrl = "";
    private TextView goBack;
    /**
     * Red dots over the cart and member toolbar buttons. The server checks only ever make them
     * visible, while updateCarPot and a tap on the member button hide them again.
     */
    private TextView mCarPot;
    private TextView mMemPot;
    // 自定义标题栏
    public TextView mTitle;
    // JavaScript接口
    private WebAppInterface mJsBridge = null;
    // JavaScript接口调用参数
    private final Map<String, Map<String, String>> mJsBridgeInfo = new HashMap<String, Map<String, String>>();

    /**
     * Toolbar mode set by the SET_TOOL_BAR message and read by setupTitlebar. "admin_boc" hides
     * the toolbar and keeps the title bar, "user_boc" shows all buttons, and the initial "user"
     * matches neither branch.
     */
    public String mMode = "user";

    private ImageButton mBtnMenu;
    private View myHiddenView;
    private SharedPreferences mSharedPref;
    private ImageButton mBtnBack;
    // 阿里支付
    private static final int MOBILE_ALIPAY_PAY_FLAG = 9;     //阿里手机支付
    /**
     * 用户反馈请求码
     */
    public static final int REQ_FEEDBACK = 100;
    /**
     * One spinner dialog is reused for page loads, uploads and script-driven progress. Callers set
     * its message before showing it; load-finished and payment events dismiss it.
     */
    private ProgressDialog m_pDialog;
    private String fileName;
    private Bitmap photo;
    /**
     * Path of the last JPEG written by getImggeAbsolutePath or getGiftImgAbsolutePath, reset to
     * empty when saving throws.
     */
    private String cutImagePath;
    /**
     * Crop ratio copied from the bridge just before startPhotoZoom, which passes both values to
     * the crop intent.
     */
    private int mAspectX;
    private int mAspectY;
    /**
     * Crop output file chosen by startPhotoZoom and read back when REQ_PHOTO_RESULT returns; both
     * steps must see the same value, so it is kept in a field.
     */
    private Uri mOutputUri;
    /**
     * Holds the last token written by the MEMBER_RESPONSE or SET_TOKEN events or by imageUpload.
     * uploadResponse sends whatever this holds, so feedback relies on MEMBER_RESPONSE having set
     * it before the feedback screen opened.
     */
    private String token;
    private String responseContent;
    /**
     * View id of the last clicked control; checkIsNewMemberMsg keeps the member red dot hidden
     * while this is the member button.
     */
    private int currentToolBarSelect;
    /**
     * Page element id captured when an upload starts and passed back to the page's setImageByUrl
     * when the upload succeeds.
     */
    private String objId;
    // 接收UI线程的消息；强制重写handleMessage方法
    private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        // 定义处理消息的方法
        @Override
        public void handleMessage(Message msg) {
            // Every case runs on the main looper. Messages arrive from onEventMainThread, from the
            // HTTP callbacks and from the Alipay worker thread, so view changes from all of them
            // are funnelled through here.
            switch (msg.what) {
                case MsgEvent.MSG_WEBVIEW_CALL:
                    String jsonParams = (String) msg.obj;
                    try {
                        // The call is one JSON object. method is required, so a call without it
                        // falls into the catch and is only logged; a missing params or callback
                        // becomes an empty string through optString.
                        JSONObject jo=new JSONObject(jsonParams);
                        String method = jo.getString("method");  //调用方法
                        String params = jo.optString("params");  //传递的参数
                        String callback = jo.optString("callback");
                        L.i(TAG, "Webview call: " + jo.toString(2));
                        dispatch(method, params, callback);
                    } catch (JSONException e) {
                        L.e(TAG, "Invalid webview call: " + jsonParams);
                    }
                    break;
                // Sent by the alipayPay worker thread with the raw result string returned by
                // PayTask.
                case MOBILE_ALIPAY_PAY_FLAG:
                    PayResult payResult = new PayResult((String) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        MyToastUtils.show(BrowserActivity.this, "支付成功", Toast.LENGTH_SHORT);
                        String out_trade_no = payResult.getOutTradeNo(resultInfo);
                        launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=project&op=my_support_poor_order_list&pay_sn=" + out_trade_no);
                    } else if (TextUtils.equals(resultStatus, "8000")) {

                        MyToastUtils.show(BrowserActivity.this, "支付结果确认中", Toast.LENGTH_SHORT);

                    } else {
                        MyToastUtils.show(BrowserActivity.this, "支付失败", Toast.LENGTH_SHORT);
                    }
                    break;
                case MsgEvent.WX_PAY_OK:
                    // The URL was saved when the WeChat request was sent; if no payment has
                    // started it is empty, and launchWebView then falls back to the home page.
                    launchWebView(wxPaySuccessUrl);
                    break;
                case MsgEvent.WX_PAY_BACK:
                    mWebView.goBack();
                    break;
                case MsgEvent.CONFIRM_MSG_SHARE_TO2:
                    // Each share field comes from the page's JSON and falls back to a fixed
                    // default when blank: the app name, a slogan, the member's referral URL and
                    // the app logo. Invalid JSON is only printed, and the board still opens with
                    // whatever the fields held before.
                    String paramsJson = (String) msg.obj;
                    try {
                        JSONObject jo = new JSONObject(paramsJson);
                        mShareTitle = TextUtils.isEmpty(jo.optString("title"))? getString(R.string.app_name):jo.optString("title");
                        mShareText = TextUtils.isEmpty(jo.optString("text"))? "来一份乡村的特产，送一份冬天的温暖，帮一户乡亲的困难": jo.optString("text");
                        mShareUrl = TextUtils.isEmpty(jo.optString("url"))? getShareUrl() :jo.optString("url");
                        String logoUrl = TextUtils.isEmpty(jo.optString("logo"))? "https://www.app-host.example/icon/logo_boc.png" : jo.optString("logo");
                        mLogo = new UMImage(BrowserActivity.this, logoUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new ShareAction(BrowserActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                                    SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                            .setShareboardclickCallback(shareBoardlistener).open();

                    break;
                case MsgEvent.CONFIRM_MSG_SHARE_TO:
                    // Same share board, but text and URL come from the bridge fields set by page
                    // script, while the title and logo are always the defaults.
                    mShareTitle = getString(R.string.app_name);
                    mShareText = TextUtils.isEmpty(mJsBridge.shareText)? "来一份乡村的特产，送一份冬天的温暖，帮一户乡亲的困难" : mJsBridge.shareText;
                    mShareUrl = TextUtils.isEmpty(mJsBridge.shareUrl)? getShareUrl() : mJsBridge.shareUrl;
                    mLogo = new UMImage(BrowserActivity.this, "https://www.app-host.example/icon/logo_boc.png");
                    new ShareAction(BrowserActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                                    SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                            .setShareboardclickCallback(shareBoardlistener).open();
                    break;
                case MsgEvent.SHOW_MENU_BAR:
                    // msg.obj must be a Boolean. Only true has an effect: it opens the main popup
                    // menu anchored on the hidden view.
                    boolean visible = (boolean) msg.obj;
                    if (visible) {
                        showPopupMenu(R.menu.menu_main,myHiddenView);
                    }
                    break;
                case MsgEvent.SHOW_TOOL_BAR:
                    visible = (boolean) msg.obj;
                    // GONE removes the toolbar from layout entirely, so the WebView can take its
                    // space.
                    mToolbar.setVisibility(visible? View.VISIBLE:View.GONE);
                    break;
                case MsgEvent.SET_TOOL_BAR:
                    String params = (String) msg.obj;
                    try {
                        JSONObject jo = new JSONObject(params);
                        // mode is required; a missing key is only printed and leaves mMode
                        // unchanged. Any mode other than the two below changes nothing except
                        // mMode.
                        mMode = jo.getString("mode");
                        if (mMode.equals("admin_boc")) {
                            showTitleBar("true");
                            mToolbar.gone();
                            mToolbar.mBtn2.setVisibility(View.GONE);
                            mToolbar.mBtn3.setVisibility(View.GONE);
                        } else if (mMode.equals("user_boc")) {
                            mToolbar.show();
                            mToolbar.mBtn2.setVisibility(View.VISIBLE);
                            mToolbar.mBtn3.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case MsgEvent.SET_TOOL_BAR_CART_RED_POT_SHOW:
                    mCarPot.setVisibility(View.VISIBLE);
                    break;
                case MsgEvent.SET_TOOL_BAR_MINE_RED_POT_SHOW:
                    mMemPot.setVisibility(View.VISIBLE);
                    break;
                case MsgEvent.SHOW_PROGRESS_DIALOG:
                    String progressParams = (String) msg.obj;
                    try {
                        JSONObject jo = new JSONObject(progressParams);
                        // flag must be the string "true" to show the dialog with the given msg;
                        // any other value, such as "false", dismisses it, and msg is then not
                        // read.
                        if (jo.getString("flag").equals("true")) {
                            String progressMessage = jo.getString("msg");
                            m_pDialog.setMessage(progressMessage);
                            m_pDialog.show();
                        } else {
                            m_pDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                case MsgEvent.LAUNCH_BOC_MANAGER_REPORT:
                    // The URL comes from the checkBocManagerRepot server reply.
                    String goUrl = (String) msg.obj;
                    launchWebView(goUrl);
                    break;
                case MsgEvent.LAUNCH_BROWSER:
                    String launchUrl = (String) msg.obj;
                    try {
                        // If launching throws, the fallback dialog offers to open the QQ download
                        // page in a browser instead.
                        MyUiUtils.launchBrowser(BrowserActivity.this, launchUrl);
                    } catch (Exception e) {
                        MyUiUtils.showDialog(BrowserActivity.this, "提示", "未检测到QQ，马上去安装",
                                "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MyUiUtils.launchBrowser(BrowserActivity.this, "http://im.qq.com/");
                                    }
                                },"取消",null);
                    }
                    break;
            }
        }
    };
    private String mShareTitle;
    private String mShareText;
    private String mShareUrl;
    private UMImage mLogo;

    /**
     * JavaScript接口方法
     */
    protected void dispatch(String method, String params, String callback) {

        // Unknown method names match no case and are ignored. Handlers that parse params print
        // JSON errors and do nothing else, so the page gets no callback when a call fails.
        switch (method) {
            case "launchWebview":
                try {
                    // The page sends the url value URL-encoded; it is decoded as UTF-8 here and
                    // opened in a new browser activity rather than in this WebView.
                    String encodedUrl = new JSONObject(params).getString("url");
                    String url;
                    try {
                        url = URLDecoder.decode(encodedUrl, "utf-8");
                        MyUiUtils.startBrowserActivity(this, url);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            case "scanCode":
                // The callback is stored under "scanCode" because the result only comes back
                // later, in onActivityResult, which looks it up there.
                saveCallParams(method, params, callback);
                MyUiUtils.startScanCodeActivity(this, REQ_SCAN_CODE);
                break;
            case "closeActivity":
                finish();
                break;
            case "showTitleBar":
                try {
                    String visible = new JSONObject(params).getString("visible");
                    showTitleBar(visible);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "showToolbar":
                try {
                    String visible = new JSONObject(params).getString("visible");
                    showToolbar(visible);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * 保存JavaScript调用参数
     */
    protected void saveCallParams(String method, String params, String callback) {
        // Entries go into mJsBridgeInfo keyed by method name, so a second call of the same method
        // replaces the first. When both params and callback are empty nothing is stored, and any
        // earlier entry for that method stays.
        if (!TextUtils.isEmpty(params) || !TextUtils.isEmpty(callback)) {
            Map<String, String> info = new HashMap<String, String>();
            if (!TextUtils.isEmpty(params)) {
                info.put("params", params);
            }
            if (!TextUtils.isEmpty(callback)) {
                info.put("callback", callback);
            }
            mJsBridgeInfo.put(method, info);
        }
    }

    /**
     * JavaScript调用结束，清除保存的调用参数
     */
    protected void onJsCallEnd(String func) {
        // The inner map is cleared before it is removed; an empty or unknown name is a no-op.
        if (!TextUtils.isEmpty(func)) {
            Map<String, String> info = mJsBridgeInfo.get(func);
            if (info != null) {
                info.clear();
            }
            mJsBridgeInfo.remove(func);
        }
    }
    // 使用友盟分享
    private UMShareListener umShareListener = new UMShareListener() {
        // Receives the share SDK's outcome after a platform has been chosen; each outcome only
        // shows a toast naming the platform.
        @Override
        public void onResult(SHARE_MEDIA platform) {
            MyToastUtils.show(BrowserActivity.this, platform + " 分享成功啦", Toast.LENGTH_SHORT);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            MyToastUtils.show(BrowserActivity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT);
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            MyToastUtils.show(BrowserActivity.this, platform + " 分享取消了", Toast.LENGTH_SHORT);
        }
    };
    /**
     * Called with the platform picked on the share board. Every branch reads the same four share
     * fields, so each opener in this class sets them before opening the board.
     */
    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            switch (share_media) {
                case QZONE:
                    new ShareAction(BrowserActivity.this).setPlatform(share_media).setCallback(umShareListener)
                    .withTitle(mShareTitle).withText(mShareText).withTargetUrl(mShareUrl).withMedia(mLogo).share();
                    break;
                case QQ:
                    new ShareAction(BrowserActivity.this).setPlatform(share_media).setCallback(umShareListener)
                    .withTitle(mShareTitle).withText(mShareText).withTargetUrl(mShareUrl).withMedia(mLogo)
                    .share();
                    break;
                case WEIXIN:
                    new ShareAction(BrowserActivity.this).setPlatform(share_media).setCallback(umShareListener)
                    .withTitle(mShareTitle).withText(mShareText).withTargetUrl(mShareUrl).withMedia(mLogo)
                    .share();
                    break;
                case WEIXIN_CIRCLE:
                    new ShareAction(BrowserActivity.this).setPlatform(share_media).setCallback(umShareListener)
                    .withTitle(mShareText).withText(mShareText).withTargetUrl(mShareUrl).withMedia(mLogo)
                    .share();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_browser);
        ((AppMgr) getApplication()).checkUpdate(this);

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxApi = WXAPIFactory.createWXAPI(this, null);
        // 将应用的appId注册到微信
        wxApi.registerApp("YOUR_WX_APP_ID");

        // initView has to come before showing the dialog and handling the intent, since it creates
        // m_pDialog, the bridge and mSharedPref. checkBocManagerRepot runs last and needs both the
        // bridge and the preferences.
        initView();
        m_pDialog.show();
        handleIntent(getIntent());
        checkBocManagerRepot();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        L.v(TAG, "onNewIntent(): set new intent as current intent");
        // 更新后面的getIntent()拿到的是最新的intent
        setIntent(intent);
        // A relaunch reuses this instance, so the new intent's page is loaded into the same
        // WebView and replaces the current page.
        handleIntent(intent);
    }
    /**
     * 处理intent
     */
    private void handleIntent(Intent intent) {
        // The URL is taken first from the loadUrl extra, then from the loadUrl query parameter of
        // a VIEW intent's data URI, and is URL-decoded either way. For MainActivity, a URL whose
        // host differs from CfgMgr's server host is set to null below, so the home page loads
        // instead, as it does for an empty URL.
        if (intent != null) {
            // Parse parameters
            String url = intent.getStringExtra(ARG_URL);
            String action = intent.getAction();
            // 从其他APP启动当前Activity
            if (!TextUtils.isEmpty(url)) {
                url = URLDecoder.decode(url);
                // 从浏览器、其他启动当前Activity
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String loadUrl = uri.getQueryParameter(ARG_URL);
                    if (loadUrl != null) {
                        url = URLDecoder.decode(loadUrl);
                    }
                }
            }
            // MainActivity的intent由欢迎页从外部转交，只打开本站的页面
            if (this instanceof MainActivity && !TextUtils.isEmpty(url)
                    && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(CfgMgr.getServerUrl()).getHost())) {
                url = null;
            }
            // Load
            if (!TextUtils.isEmpty(url)) {
                launchWebView(url);
            } else {
                launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=index");
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the WebView's back and forward state into the same bundle as the activity's own
        // state.
        super.onSaveInstanceState(outState);
        // 保存WebView状态
        this.mWebView.saveState(outState);
    }
    /**
     * Activity生命周期 - 停止
     */
    @Override
    public void onStop() {
        super.onStop();
        // Stops any page still loading once the activity is no longer visible; onResume may reload
        // it.
        this.mWebView.stopLoading();
    }

    /**
     * Activity生命周期 - 恢复
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 检测网络，开始加载页面
        if (! isInOnline()) {
            this.mWebView.loadUrl("file:///android_asset/loadfail.html");
        } else {
            // 距上次加载超过1200秒则重新加载
            long lastLoadTime = mSharedPref.getLong("loadTime", 0);
            // loadTime is stored in seconds at each load start. With nothing stored the default 0
            // makes the gap huge, so the page reloads. A load stamped 1000 s ago is kept, while
            // one from 1300 s ago is reloaded from the current URL, or from the home page when the
            // WebView has none.
            Date curDate = new Date();
            if (curDate.getTime()/1000 - lastLoadTime > 1200) {
                launchWebView(TextUtils.isEmpty(mWebView.getUrl()) ? CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=index" : mWebView.getUrl());
            }
            // The red-dot and new-goods checks run on every online resume, whether or not the page
            // was reloaded.
            checkIsNewAddCar();
            checkIsNewMemberMsg();
            checkIsNewGoods();
        }
    }

    /**
     * Activity生命周期 - 重启
     */
    @Override
    protected void onRestart() {

        super.onRestart();
    }

    /**
     * 返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // While HTML5WebView is showing a custom view, Back closes that view instead of reaching
        // the activity's own key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.inCustomView()) {
            mWebView.hideCustomView();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * 配置变化
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * 启动加载地址
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void launchWebView(String url) {
        // 检测网络，加载空页面
        if (! isInOnline()) {
            this.mWebView.loadUrl("file:///android_asset/loadfail.html");
        } else {
            // Append
            if (TextUtils.isEmpty(url)) {
                // An empty URL means the home page.
                url = CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=index";
            }

            // CfgMgr.getExtraParams() is appended unchanged: a URL that already has a query gets
            // the extras straight after it, and a URL without '?' first gets a '?' and then the
            // extras.
            if (url.contains("?")) {
                url = url + CfgMgr.getExtraParams();
            } else {
                url = url + "?" + CfgMgr.getExtraParams();
            }
            // Load
            if (!TextUtils.isEmpty(url)) {
                L.d(TAG, "launch webview: url = " + url);
                // The settings are applied again before every load, with the app cache directory
                // taken from CfgMgr.
                WebSettings ws = mWebView.getSettings();                 // 获取页面设置类
                ws.setDefaultTextEncodingName("UTF-8");                  // 设置字符编码
                ws.setDisplayZoomControls(false);           // 不显示缩放按钮
                ws.setAllowFileAccess(true);                             // 可以读取文件缓存(manifest生效)
                ws.setAppCacheEnabled(true);                             // 设置支持缓存
                ws.setAppCachePath(CfgMgr.getAppCacheDir());             // 设置缓存路径
                ws.setDatabaseEnabled(true);
                // History and back-key handling are switched on for every launched page;
                // setGoBackState reads the history flag.
                mWebView.setHistoryEnabled(true);
                mWebView.setBackKeyEnabled(true);
                mWebView.loadUrl(url);
                L.v(TAG, "User-Agent: " + ws.getUserAgentString());
                mWebView.setDownloadListener(this);
            }
        }

    }
    /**
     * 下载监听接口(WebView不支持直接下载)
     */
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                long contentLength) {
        L.d(TAG, "开始下载：url = " + url);
        L.d(TAG, "userAgent = " + userAgent);
        L.d(TAG, "contentDisposition = " + contentDisposition);
        L.d(TAG, "mimeType = " + mimeType);
        L.d(TAG, "contentLength = " + contentLength);
        // 系统下载类
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);

        // The WebView session's cookies and User-Agent are copied onto the download request, so
        // the system DownloadManager fetches the file as the same session.
        String cookies = CookieManager.getInstance().getCookie(url);
        // 在发起的请求中加入头部cookie
        request.addRequestHeader("cookie", cookies);// 添加请求头
        request.addRequestHeader("User-Agent", userAgent);// 添加请求头
        request.setDescription("下载中...");// 设置描述
        // The same guessed name is used for the notification title and for the file saved in the
        // public Downloads folder.
        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
        // allow this download is scanned by the MediaScannerService
        request.allowScanningByMediaScanner();
        // who can see the notification
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Store in the Download folder
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType));
        // 下载
        DownloadManager dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        // The enqueued id is passed to AppMgr.addDownload; the system service fetches the file
        // after this method returns.
        long id = dm.enqueue(request);
        ((AppMgr) getApplication()).addDownload(id);
        MyToastUtils.show(getApplicationContext(), "开始下载...", Toast.LENGTH_LONG);
    }

    /**
     * EventBus事件接收函数
     * @param event
     */
    @Override
    public void onEvent(MsgEvent.Event event) {
        // 只处理本页面发来的事件
        if (event.p2 instanceof BrowserActivity && event.p2 != this) return;
        // Runs on whatever thread EventBus uses for delivery. Events whose p2 is another
        // BrowserActivity were dropped above, so events with no activity in p2 reach every open
        // instance.
        switch ((int) event.message) {
            case MsgEvent.MSG_SERVER_ADDR_CHANGED:
                m_pDialog.show();
                mToolbar.initView();
                launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=index");
                break;
            case MsgEvent.MSG_USER_LOGOUT:
                // Clearing the userinfo preferences removes the stored token, member id and
                // loadTime, so the next SET_TOKEN stores a fresh token and the next resume reloads
                // the page.
                mSharedPref.edit().clear().apply();
                m_pDialog.show();
                launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=logout&op=index");
                break;
            case MsgEvent.MSG_CLOSE_APP:
                ((AppMgr) getApplication()).close();
                break;
            case MsgEvent.MSG_WEBVIEW_LOAD_STARTED:
                // A new load resets the custom back URL, clears history on top-level pages and
                // stamps loadTime in seconds for the 1200-second check in onResume.
                mWebView.setBackUrl("");
                clearWebViewHistory();
                mSharedPref.edit().putLong("loadTime", (new Date().getTime()/1000)).apply();
                break;
            case MsgEvent.MSG_WEBVIEW_LOAD_FINISHED:
                // A finished load refreshes the toolbar, title bar, history and back button
                // through onUrlChange, then hides the spinner.
                onUrlChange();
                m_pDialog.dismiss();
                break;
            case MsgEvent.MSG_WEBVIEW_LOAD_FAILED:
                // Any reported load failure replaces the page with the bundled failure page.
                this.mWebView.loadUrl("file:///android_asset/loadfail.html");
                break;
            case MsgEvent.MSG_OPEN_IN_BROWSER:
                MyUiUtils.launchBrowser(BrowserActivity.this, mWebView.getUrl());
                break;
            case MsgEvent.MSG_SHARE_TO:
                onShare();
                break;
            case MsgEvent.MSG_APP_ABOUT:
                launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=about");
                break;
            case MsgEvent.MEMBER_RESPONSE:
                // Without a stored token ("none" or empty) the member home page opens instead of
                // the feedback screen. With one, the token stays in the field, because
                // uploadResponse sends it when the feedback returns under REQ_FEEDBACK.
                Intent memberIntent = new Intent(this, MemberResponseActivity.class);
                token = mSharedPref.getString("token", "none");
                if (token.equals("none") || token.length() < 1) {
                    launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=home&op=member_home");
                } else {
                    startActivityForResult(memberIntent, REQ_FEEDBACK);
                }
                break;
            case MsgEvent.SET_TOKEN:
                // The push alias is set on every SET_TOKEN. The token and member id are stored,
                // and the dependent checks run, only while no token is stored yet, so a later
                // token does not replace the stored one until logout clears the preferences.
                token = mJsBridge.token;
                    String member_id = mJsBridge.member_id;
                PushAgent.getInstance(BrowserActivity.this).setAlias(token, "token");
                    if ("none".equals(mSharedPref.getString("token","none"))) {
                        mSharedPref.edit().putString("token",token).putString("member_id",member_id).apply();
                    L.d(TAG, "设置 token=" + token + " member_id=" + member_id);
                    checkIsNewAddCar();
                    checkIsNewMemberMsg();
                    checkBocManagerRepot();
                    }
                break;
            case MsgEvent.MSG_CHANNEL_STATUS:
                launchWebView("http://www.app-host.example/bocm/index.php?act=stats&op=all_chnl_status");
                break;
            case MsgEvent.CHECK_MEM_IS_RED_POT_SHOW:
                checkIsNewMemberMsg();
                break;
            case MsgEvent.SET_BACK_URL:
                // p1 must be a String. It is stored in HTML5WebView, and setGoBackState shows the
                // back button whenever it is non-empty.
                String backUrl = (String) event.p1;
                mWebView.setBackUrl(backUrl);
                break;
            case MsgEvent.SHOW_SOFT_KEYPAD:
                // 显示或隐藏软键盘
                boolean visible = (boolean)event.p1;
                // p1 must be a Boolean.
                if (visible) {
                    MyUiUtils.showSoftKeypad(mWebView);
                } else {
                    MyUiUtils.hideSoftKeypad(mWebView);
                }
                break;
            case MsgEvent.MSG_SCAN_CODE:
                MyUiUtils.startScanCodeActivity(this, REQ_SCAN_CODE);
                break;
        }
    }

    /**
     * EventBus事件主线程接收函数
     * 用于主线程和子线程消息交互
     * @param event
     */
    @Override
    public void onEventMainThread(MsgEvent.Event event) {
        // 只处理本页面发来的事件
        if (event.p2 instanceof BrowserActivity && event.p2 != this) return;
        // Runs on the main thread. Most cases only repost p1 to mUIHandler, so the work runs in a
        // later pass of the main looper rather than inside EventBus delivery.
        switch ((int) event.message) {
            case MsgEvent.CONFIRM_MSG_SHARE_TO:
                mUIHandler.sendEmptyMessage(MsgEvent.CONFIRM_MSG_SHARE_TO);
                break;
            case MsgEvent.WX_PAY:
                m_pDialog.dismiss();
                // Without the WeChat app the payment stops here with a notice; the spinner has
                // already been dismissed.
                if(!MyUiUtils.isWeixinAvilible(BrowserActivity.this)){
                    MyToastUtils.show(this, "您没有安装微信App！", Toast.LENGTH_LONG);
                    return;
                }
                String payInfo = mJsBridge.payInfo;
                try {
                    // payInfo is JSON set on the bridge by the page. Only result_code SUCCESS
                    // sends a request, and the success URL is saved first so that WX_PAY_OK can
                    // load it. Other codes end without any message, and a missing key is only
                    // printed.
                    JSONObject payinfo = new JSONObject(payInfo);
                    if(payinfo.getString("result_code").equals("SUCCESS")){
                        String paySign = payinfo.getString("pay_sign");
                        String payNoncestr = payinfo.getString("pay_noncestr");
                        String payTimestamp = payinfo.getString("pay_timestamp");
                        wxPaySuccessUrl = payinfo.getString("url_success");
                        sendWxPayReq(payinfo.getString("prepay_id"), paySign, payNoncestr, payTimestamp);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case MsgEvent.WX_PAY_OK:
                mUIHandler.sendEmptyMessage(MsgEvent.WX_PAY_OK);
                break;
            case MsgEvent.WX_PAY_BACK:
                mUIHandler.sendEmptyMessage(MsgEvent.WX_PAY_BACK);
                break;
            case MsgEvent.ALIPAY_PAY:
                m_pDialog.dismiss();
                // orderInfo is taken from the bridge; the payment itself runs off the main thread
                // in alipayPay.
                String orderInfo = mJsBridge.orderInfo;
                alipayPay(orderInfo);
                break;
            case MsgEvent.SHOW_MENU_BAR:
                Message msg = mUIHandler.obtainMessage(MsgEvent.SHOW_MENU_BAR, event.p1);
                mUIHandler.sendMessage(msg);
                break;
            case MsgEvent.SHOW_TOOL_BAR:
                msg = mUIHandler.obtainMessage(MsgEvent.SHOW_TOOL_BAR, event.p1);
                mUIHandler.sendMessage(msg);
                break;
            case MsgEvent.SET_TOOL_BAR:
                msg = mUIHandler.obtainMessage(MsgEvent.SET_TOOL_BAR, event.p1);
                mUIHandler.sendMessage(msg);
                break;
            case MsgEvent.SET_TOOL_BAR_CART_RED_POT_SHOW:
                mUIHandler.sendEmptyMessage(MsgEvent.SET_TOOL_BAR_CART_RED_POT_SHOW);
                break;
            case MsgEvent.SHOW_PROGRESS_DIALOG:
                msg = mUIHandler.obtainMessage(MsgEvent.SHOW_PROGRESS_DIALOG, event.p1);
                mUIHandler.sendMessage(msg);
                break;
            case MsgEvent.CONFIRM_MSG_SHARE_TO2:
                msg = mUIHandler.obtainMessage(MsgEvent.CONFIRM_MSG_SHARE_TO2, event.p1);
                mUIHandler.sendMessage(msg);
                break;
            case MsgEvent.LAUNCH_BROWSER:
                msg = mUIHandler.obtainMessage(MsgEvent.LAUNCH_BROWSER, event.p1);
                mUIHandler.sendMessage(msg);
                break;
            case MsgEvent.MSG_WEBVIEW_CALL:
                msg = mUIHandler.obtainMessage(MsgEvent.MSG_WEBVIEW_CALL, event.p1);
                mUIHandler.sendMessage(msg);
                break;
        }
    }

    /**
     * The null checks stop the WebView, red dots, bridge and dialog from being created again on a
     * second call, while the toolbar, menu, back button and preferences are looked up each time.
     * The bridge is registered as syJsb before onCreate loads any page, so page script can reach
     * it.
     */
    public void initView() {
        showTitleBar("gone");
        mToolbar = new MainToolbar(findViewById(R.id.id_tb_main));
        if ("boc".startsWith("17sy")) {
            mToolbar.enableThreeButtonMode(
                    getString(R.string.first_button_name),
                    getString(R.string.second_button_name),
                    getString(R.string.fourth_button_name)
            );
        }
        // The toolbar's button clicks are handled by this activity's onClick as well.
        mToolbar.setOnClickListener(this);
        // webview初始化
        if (mWebView == null) {
            mWebView = findViewById(R.id.mywebView);
        }
        // carPot初始化
        if (mCarPot == null) {
            mCarPot = findViewById(R.id.id_car_pot);
        }
        // memberPot初始化
        if (mMemPot == null) {
            mMemPot = findViewById(R.id.id_mem_pot);
        }
        if (mJsBridge == null) {
            mJsBridge = new WebAppInterface(this);
            mWebView.addJavascriptInterface(mJsBridge, "syJsb");
        }
        if (m_pDialog == null) {
            // 进度对话框初始化
            m_pDialog = new ProgressDialog(this);
            // 设置进度条风格，风格为圆形，旋转的
            m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // 设置ProgressDialog 提示信息
            m_pDialog.setMessage("正在加载，请稍后...");
            // 设置ProgressDialog 的进度条是否不明确
            m_pDialog.setIndeterminate(false);
            // 设置ProgressDialog 是否可以按退回键取消
            m_pDialog.setCancelable(true);
        }
        // 菜单初始化
        mBtnMenu = findViewById(R.id.sy_menu);
        mBtnMenu.setOnClickListener(this);
        myHiddenView = findViewById(R.id.myHiddenView);
        MyUiUtils.setupButtonTouchEffect(mBtnMenu, 0, getResources().getColor(R.color.colorPrimaryDark));
        mTitle = findViewById(R.id.sy_top_title);
        mBtnBack = findViewById(R.id.sy_goback_image);
        mBtnBack.setOnClickListener(this);
        MyUiUtils.setupButtonTouchEffect(mBtnBack, 0, getResources().getColor(R.color.colorPrimaryDark));
        // mSharedPref is assigned last; onResume, the token checks and getShareUrl all read it.
        mSharedPref = MyPrefUtils.getPrefs(BrowserActivity.this, "userinfo");
    }

    @Override
    public void onClick(View v) {

        // The id is recorded before the switch, so checkIsNewMemberMsg can keep the member dot
        // hidden while the member tab was the last tap.
        currentToolBarSelect = v.getId();
        switch(v.getId()) {
            case R.id.sy_goback_image:
                mWebView.customGoBack();
                break;
            case R.id.sy_goback:
                // The close button posts MSG_CLOSE_APP, which onEvent turns into AppMgr.close().
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_CLOSE_APP));
                break;
            case R.id.sy_menu:
                showPopupMenu(R.menu.menu_main,mBtnMenu);
                break;
            case R.id.id_btn1:
                m_pDialog.setMessage("正在加载，请稍后...");
                m_pDialog.show();
                launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=index");
                break;
            case R.id.id_btn2:
                m_pDialog.setMessage("正在加载，请稍后...");
                m_pDialog.show();
                launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=goods&op=support_poor_goods_list");
                break;
            case R.id.id_btn3:
                m_pDialog.setMessage("正在加载，请稍后...");
                m_pDialog.show();
                // updateCarPot runs before the cart page loads and hides the cart red dot.
                updateCarPot();
                launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=cart&op=index&goods_project_type=17");
                break;
            case R.id.id_btn4:
                m_pDialog.setMessage("正在加载，请稍后...");
                m_pDialog.show();
                launchWebView(CfgMgr.getServerUrl() + "/bocm/index.php?act=home&op=member_home");
                // Opening the member page hides its red dot.
                mMemPot.setVisibility(View.INVISIBLE);
                break;
        }

    }
    /**
     * 设置自定义标题栏的显示和标题
     */
    private void setupTitlebar() {
        // The member home pages, and the home page outside admin_boc mode, hide the title bar;
        // every other page shows it with the WebView's current title. An empty or null URL leaves
        // the bar as it was.
        String currentUrl = mWebView.getUrl();
        if (! TextUtils.isEmpty(currentUrl)) {
            if ((!mMode.equals("admin_boc")) && (currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=index")) ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=home&op=member_home") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/boc/index.php?act=home&op=member_home")) {
                showTitleBar("gone");
            } else if (currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=donate_index") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=fund&op=fund_other")) {
                showTitleBar("true");
                setTitle(mWebView.getTitle());
            } else {
                showTitleBar("true");
                setTitle(mWebView.getTitle());
            }
        }
    }

    /**
     * Only "true" and "false" are recognised: "true" shows the bar, "false" hides it but keeps its
     * space, and any other value, such as "gone", removes it from layout.
     */
    private void showTitleBar(String visibility) {
        View titleBar = findViewById(R.id.id_titlebar);
        if (titleBar != null) {
            if (MyStringUtils.isEquals(visibility, "true")) {
                titleBar.setVisibility(View.VISIBLE);
            } else if (MyStringUtils.isEquals(visibility, "false")){
                titleBar.setVisibility(View.INVISIBLE);
            } else {
                titleBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the same three-way rule as showTitleBar to the toolbar's show, hide and gone, and
     * does nothing before initView creates mToolbar.
     */
    private void showToolbar(String visibility) {
        if (mToolbar != null) {
            if (MyStringUtils.isEquals(visibility, "true")) {
                mToolbar.show();
            } else if (MyStringUtils.isEquals(visibility, "false")){
                mToolbar.hide();
            } else {
                mToolbar.gone();
            }
        }
    }

    
    /**
     * 获取推荐码url
     */
    public String getShareUrl() {
        // member_id comes from the preferences stored on SET_TOKEN; when none is stored, the URL
        // ends in "&member_id=" with an empty value.
        String member_id = mSharedPref.getString("member_id", "");
        return CfgMgr.APP_SHARE_URL + "&member_id=" + member_id;
    }

    /**
     * 设置回退按钮状态
     */
    public void setGoBackState() {
        // The back button shows when the WebView can go back with history enabled, and also
        // whenever a custom back URL is set, which overrides the checks above.
        if (this.mWebView.canGoBack()) {
            if (this.mWebView.isHistoryEnabled()) {
                if(goBack != null) {
                    goBack.setVisibility(View.INVISIBLE);
                }
                mBtnBack.setVisibility(View.VISIBLE);
            }
        } else {
            mBtnBack.setVisibility(View.INVISIBLE);
            if(goBack != null) {
                goBack.setVisibility(View.VISIBLE);
            }
        }
        if (!TextUtils.isEmpty(mWebView.getBackUrl())) {
            mBtnBack.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 网页地址变化后更新工具栏、标题栏、历史记录和回退按钮
     */
    public void onUrlChange() {
        // setGoBackState runs after clearWebViewHistory, so a page that empties history also hides
        // the back arrow unless a back URL is set.
        setupToolbar();
        setupTitlebar();
        clearWebViewHistory();
        setGoBackState();
    }

    public void clearWebViewHistory() {
        // 在主页等页面清空webview历史
        String currentUrl = mWebView.getUrl();
        if (! TextUtils.isEmpty(currentUrl)) {
            // Landing on any of these top-level pages, matched by URL prefix, empties the back
            // stack, so Back never leads from a tab page into an older chain of pages.
            if (currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=index") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=donate_index") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=fund&op=fund_other") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=home&op=member_home") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/boc/index.php?act=home&op=member_home") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/api/index.php?act=login") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=goods&op=support_poor_goods_list") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=cart&op=index&goods_project_type=17"))
            {
                mWebView.clearHistory();
            }
        }
    }

    /**
     * 根据当前网址设置底部工具栏图标的点亮状态
     */
    public void setupToolbar() {
        // Highlights the toolbar item whose page prefix matches the current URL; on any other page
        // the highlight stays as it was.
        String currentUrl = mWebView.getUrl();
        if ("boc".startsWith("17sy")) {
            if (currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=index")) {
                mToolbar.hlItem1();
            } else if (currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=donate_index")) {
                mToolbar.hlItem2();
            } else if (currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=home&op=member_home") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/boc/index.php?act=home&op=member_home")) {
                mToolbar.hlItem3();
            }
        } else {
            // With four buttons, the home, goods list, cart and member home pages map to items 1
            // to 4, the same pages onClick launches for each button.
            if (currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=index&op=index")) {
                mToolbar.hlItem1();
            } else if (currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=goods&op=support_poor_goods_list")) {
                mToolbar.hlItem2();
            } else if (currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=cart&op=index&goods_project_type=17")) {
                mToolbar.hlItem3();
            } else if (currentUrl.startsWith(CfgMgr.getServerUrl() + "/bocm/index.php?act=home&op=member_home") ||
                    currentUrl.startsWith(CfgMgr.getServerUrl() + "/boc/index.php?act=home&op=member_home")) {
                mToolbar.hlItem4();
            }
        }

    }

    /**
     * 设置自定义标题栏文本
     */
    @Override
    public void setTitle(CharSequence title) {
        // The activity title is always updated, but the custom bar ignores any title containing
        // "index.php" and keeps its previous text.
        super.setTitle(title);
        if (!title.toString().contains("index.php")) {
            mTitle.setText(title);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The share SDK sees every result first. A cancelled result then ends handling for every
        // request code, including a cancelled scan or feedback screen.
        super.onActivityResult(requestCode, resultCode, data);
        /** attention to this below ,must add this**/
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_CANCELED){
            return;
        } else if (requestCode == REQ_PHOTO) {
                // A heap limit below 1,300,000 bytes stops the photo flow with a low-memory toast
                // before anything is decoded.
                int maxMem = (int) Runtime.getRuntime().maxMemory();
                if (maxMem < 1300000) {
                    MyToastUtils.show(this, "亲，内存不足", Toast.LENGTH_LONG);
                    return;
                }
                // The camera photo is read from temp.jpg at the external storage root, decoded
                // with subsampling and recompressed at quality 95. Gift photos are only written to
                // the public folder by getGiftImgAbsolutePath, while other uploads continue below.
                File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
                String img_path = picture.getAbsolutePath();
                Bitmap cutBitmap = decodeSampledBitmapFromFiel(img_path);
                // Get and upload image in the sdcard to server

                if (mJsBridge.mUploadType.equals("gift_photo")) {
                    // 压缩保存图片
                    getGiftImgAbsolutePath(cutBitmap, 95);
                } else {
                    // 压缩保存图片
                    String cutImagePath = getImggeAbsolutePath(cutBitmap, 95);
                    // When the page asked for a crop ratio with both sides positive, the saved
                    // copy goes to the crop screen and is uploaded after REQ_PHOTO_RESULT;
                    // otherwise it is uploaded straight away.
                    if (isResizeNeeded()) {
                        mAspectX = mJsBridge.mAspectX;
                        mAspectY = mJsBridge.mAspectY;
                        startPhotoZoom(Uri.fromFile(new File(cutImagePath)));
                    } else {
                        imageUpload(cutImagePath);
                    }
                }
            }
          // The remaining request codes all need result data, so a null intent ends here;
          // REQ_PHOTO is not affected because its file is read from a fixed path.
          if (data != null) {
           if (requestCode == REQ_PHOTO_ZOOM) {
               int maxMem = (int) Runtime.getRuntime().maxMemory();
               if (maxMem < 1300000) {
                   MyToastUtils.show(this, "亲，内存不足", Toast.LENGTH_LONG);
                   return;
               }
               Uri uri = data.getData();
               // The picked image URI is turned into a file path before decoding; from there the
               // same crop-or-upload choice as in the camera branch applies.
               String img_path = getAbsoluteImagePathByUri(uri);
               Bitmap cutBitmap = decodeSampledBitmapFromFiel(img_path);
               // 压缩保存图片
               String cutImagePath = getImggeAbsolutePath(cutBitmap, 95);
               if (isResizeNeeded()) {
                   mAspectX = mJsBridge.mAspectX;
                   mAspectY = mJsBridge.mAspectY;
                   startPhotoZoom(Uri.fromFile(new File(cutImagePath)));
               } else {
                   imageUpload(cutImagePath);
               }
            }
           if (requestCode == REQ_PHOTO_RESULT) {
               try {
                   // The cropped image is read from the file startPhotoZoom set as output and
                   // saved at quality 85 before upload; if it cannot be read, the flow ends after
                   // printing the error.
                   photo = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mOutputUri);

               } catch (IOException e) {
                   e.printStackTrace();
                   return;
               }
               String cutImagePath = getImggeAbsolutePath(photo, 85);
               imageUpload(cutImagePath);
           }
           if (requestCode == REQ_FEEDBACK && resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The feedback text arrives in the response extra and is sent together with the
                // token stored by MEMBER_RESPONSE.
                responseContent = bundle.getString("response");
                uploadResponse();
           }
           if (requestCode == REQ_SCAN_CODE && resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                // A missing result becomes an empty string. The saved callback is read and its
                // entry removed in one step, so a later result with no new scanCode call finds no
                // callback and nothing is sent to the page.
                String scanResult = MyStringUtils.nullStrToEmpty(bundle.getString("result"));
                L.v(TAG, "扫码结果: " + scanResult);
                // 回调页面
                String method = "scanCode";
                String callback = null;
                Map<String, String> info = mJsBridgeInfo.get(method);
                if (info != null) {
                    callback = info.get("callback");
                    onJsCallEnd(method);
                }
                if (!TextUtils.isEmpty(callback)) {
                    // 扫码结果作为转义后的字符串字面量传入
                    mWebView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(scanResult) + ")");
                }
            }
         }

    }
    /**
     * check resizeNeeded
     */
    private boolean isResizeNeeded() {
        // Both ratio values must be positive; zero or a negative value on either axis means no
        // crop.
        return mJsBridge.mAspectX > 0 && mJsBridge.mAspectY > 0;
    }

    /**
     * 通过Uri获取文件绝对路径
     * @param uri
     * @return 文件的绝对路径
     */
    protected String getAbsoluteImagePathByUri(Uri uri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = this.getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
            cursor.close();
        } else {
            res = uri.toString().substring(7);
        }
        try {
            res = URLDecoder.decode(res, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     *裁剪照片
     */
    public void startPhotoZoom(Uri uri) {
        // Uses the system crop action with the mAspectX:mAspectY ratio. The output goes to
        // images/outputImage.jpg on external storage and is recorded in mOutputUri for the
        // REQ_PHOTO_RESULT branch.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", mAspectX);
        intent.putExtra("aspectY", mAspectY);
        // 不直接返回数据，结果写入输出文件
        intent.putExtra("return-data", false);
        // 设置文件输出路径
        String outputImagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/images/outputImage.jpg";
        File file = new File(outputImagePath);
        mOutputUri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputUri);
        startActivityForResult(intent, REQ_PHOTO_RESULT);
    }
    /**
     * 保存图片
     */
    private void saveToSD(Bitmap bmp, String dirName, String fileName, int image_quality) throws IOException {
        //判断sdcard是否挂载
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Writes only when external storage is mounted; otherwise it returns normally without
            // creating a file. mkdir creates only the last directory level, and a file of the same
            // name is overwritten. image_quality is the JPEG level from 0 to 100: 95 for photos
            // and 85 after cropping.
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdir();
            }
            File file = new File(dirName + fileName);
            L.v(TAG, file.getAbsolutePath());
            if (!file.exists()) {
                file.createNewFile();
            }
            try {
                FileOutputStream fos;
                fos = new FileOutputStream(file);
                //通过io流的方式来压缩保存图片 (80代表压缩20%)
                bmp.compress(Bitmap.CompressFormat.JPEG, image_quality, fos);
                fos.flush();
                fos.close();
                L.v(TAG, "创建文件成功："+file.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 保存方法
     */
    public String getImggeAbsolutePath(Bitmap cutBitmap, int image_quality) {
        // The file is named after the current time in milliseconds, so two saves in the same
        // millisecond share a name. The name and the returned path are also kept in fields.
        Date date = new Date();
        fileName = date.getTime() + ".jpg";
        try {
            saveToSD(cutBitmap, Environment.getExternalStorageDirectory().getAbsolutePath()+"/images/", fileName, image_quality);
            cutImagePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/images/" + fileName;
        } catch (IOException e) {
            e.printStackTrace();
            // 保存失败时不返回上一张图片的路径，上传随即报失败
            cutImagePath = "";
        }

        return cutImagePath;
    }

    /**
     * 保存gift图片方法
     */
    public String getGiftImgAbsolutePath(Bitmap cutBitmap, int image_quality) {
        // The gift file name joins the formatted current time and the mobile number from the
        // bridge, as time_mobile.jpg, inside the public external directory named in the call
        // below.
        fileName = MyTimeUtils.getCurrentTimeInString2445() + "_" + mJsBridge.mMobile + ".jpg";
        String fileDir = Environment.getExternalStoragePublicDirectory("17sy").getAbsolutePath() + "/";
        try {
            saveToSD(cutBitmap, fileDir, fileName, image_quality);
            cutImagePath = fileDir + fileName;
        } catch (IOException e) {
            e.printStackTrace();
            cutImagePath = "";

        }

        return cutImagePath;
    }

    /**
     * 更新购物车数量
     */
    public void updateCarPot() {
        // While the dot is showing, the count endpoint is called with update=true and its reply is
        // ignored; the dot is hidden afterwards either way.
        if (mCarPot.getVisibility() == View.VISIBLE) {
            RequestParams params = new RequestParams();
            String token = mJsBridge.token;
            // A bridge token that is exactly empty falls back to the stored one, whose default is
            // "none".
            if (TextUtils.equals("", token)) {
                token = mSharedPref.getString("token", "none");
            }
            params.put("token", token);
            params.put("update", true);
            MyHttpUtils.get(this,"/bocm/index.php?act=checkmsg&op=newmsgnum&goods_project_type=17", "", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        }
        mCarPot.setVisibility(View.INVISIBLE);
    }
    /**
     * 检查管理员报告，有则跳转到指定页面
     */
    public void checkBocManagerRepot() {
        // The check is sent only when a token is known, meaning neither empty nor "none". A reply
        // with state "1" passes goUrl to mUIHandler, which loads it; malformed replies are
        // ignored.
        RequestParams params = new RequestParams();
        String token = mJsBridge.token;
        if (TextUtils.equals("", token)) {
            token = mSharedPref.getString("token", "none");
        }
        if (! TextUtils.isEmpty(token)) {
            if (!TextUtils.equals("none", token)) {
                params.put("token", token);
                MyHttpUtils.post(this,"/bocm/index.php?act=checkmsg&op=check_boc_manager_report", "", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                String state = response.getString("state");
                                if (TextUtils.equals("1", state)) {
                                    String goUrl = response.getString("goUrl");
                                    Message msg = mUIHandler.obtainMessage(MsgEvent.LAUNCH_BOC_MANAGER_REPORT, goUrl);
                                    mUIHandler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * 设置购物车红点提示
     */
    public void checkIsNewAddCar() {
        RequestParams params = new RequestParams();
        String token = mJsBridge.token;
        if (TextUtils.equals("", token)) {
            token = mSharedPref.getString("token", "none");
        }
        params.put("token", token);
        MyHttpUtils.get(this,"/bocm/index.php?act=checkmsg&op=newmsgnum&goods_project_type=17", "", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    // The reply body is read as a bare integer: "3" shows the cart dot, while "0"
                    // or non-numeric text changes nothing. This check never hides the dot.
                    int msgnum = Integer.parseInt(new String(bytes));
                    if (msgnum > 0) {
                        mUIHandler.sendEmptyMessage(MsgEvent.SET_TOOL_BAR_CART_RED_POT_SHOW);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });
    }

    /**
     * 设置个人中心红点提示
     */
    public void checkIsNewMemberMsg() {

        RequestParams params = new RequestParams();
        String token = mJsBridge.token;
        if (TextUtils.equals("", token)) {
            token = mSharedPref.getString("token", "none");
        }
        params.put("token", token);
        MyHttpUtils.get(this,"/bocm/index.php?act=checkmsg&op=memberHomeNewMsgCount", "", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    int msgnum = Integer.parseInt(new String(bytes));
                    // Same count rule as the cart check, except the dot stays hidden while the
                    // member tab was the last tapped control.
                    if (msgnum > 0 && currentToolBarSelect != R.id.id_btn4) {
                        mUIHandler.sendEmptyMessage(MsgEvent.SET_TOOL_BAR_MINE_RED_POT_SHOW);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        });

    }
    /**
     * 新物品上新提示
     */
    public void checkIsNewGoods() {
        RequestParams params = new RequestParams();
        String token = mJsBridge.token;
        if (TextUtils.equals("", token)) {
            token = mSharedPref.getString("token", "none");
        }
        params.put("token", token);
        MyHttpUtils.get(this,"/bocm/index.php?act=checkmsg&op=getMySupportPoorNewGoodsName", "", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        // type "1" triggers a notice built from poorName and goodsName; all three
                        // fields must be present, or the dialog is skipped. Choosing to look opens
                        // url in this WebView.
                        String msgType = response.getString("type");
                        if (TextUtils.equals("1", msgType)) {
                            String poorName = response.getString("poorName");
                            String goodsName = response.getString("goodsName");
                            final String goUrl = response.getString("url");
                            String content = "您选择帮扶的贫困户" + poorName + "已经上新了" + goodsName;
                            String title = "提示";
                            MyUiUtils.showDialog(BrowserActivity.this,
                                    title,
                                    content,
                                    "去看看", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            launchWebView(goUrl);
                                        }
                                    },"不去了", null);
                        }
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

        });
    }

    /**
     * 上传图片
     */
    public void imageUpload(String cutImagePath) {
        m_pDialog.setMessage("正在上传文件，请稍后");
        m_pDialog.show();
        // objId is captured before the request, so the completion callback targets the element
        // that asked for the upload.
        objId = mJsBridge.objId;
        String uploadUrl = "/bocm/index.php?act=upload&op=uploadFile";
        RequestParams params = new RequestParams();
        try {
            // A missing file throws here before any request is made, which dismisses the spinner
            // and shows the failure toast. uploadType and token are sent only when non-empty.
            params.put("file", new File(cutImagePath));
            params.put("name", "file");
            String uploadType = mJsBridge.mUploadType;
            if (!TextUtils.isEmpty(uploadType)) {
                params.put("uploadType", uploadType);
            }

            token = mJsBridge.token;
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            m_pDialog.dismiss();
            MyToastUtils.show(this, "上传失败，请重试", Toast.LENGTH_LONG);
            return;
        }
        MyHttpUtils.post(this, uploadUrl,"", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                L.i(TAG, "文件上传成功：" + MyStringUtils.nullStrToEmpty(response));
                m_pDialog.dismiss();
                if (response != null) {
                    try {
                        String fileUrl = response.getString("fileUrl");
						String fileName = response.getString("fileName");
						MyToastUtils.show(BrowserActivity.this, "上传成功", Toast.LENGTH_LONG);
						// The page's setImageByUrl receives the element id and the returned file
						// URL and name. A reply without fileUrl or fileName shows the server-error
						// toast instead.
						mWebView.loadUrl("javascript:setImageByUrl('"+objId+"','"+fileUrl+"','"+fileName+"')");
                    } catch (JSONException e) {
                        L.e(TAG, "文件上传失败[服务器错误]：" + MyStringUtils.nullStrToEmpty(response));
                        MyToastUtils.show(BrowserActivity.this, "服务器错误，请重试", Toast.LENGTH_LONG);
                    }
                }
            }

            // The HTTP library reports failures through one overload for a JSON body and another
            // for a plain string body, so both are overridden with the same handling.
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                L.e(TAG, "文件上传失败：" + MyStringUtils.nullStrToEmpty(errorResponse));
                m_pDialog.dismiss();
                MyToastUtils.show(BrowserActivity.this, "上传失败，请重试", Toast.LENGTH_LONG);
            }
            @Override
            public void onFailure(int i, Header[] headers, String res, Throwable throwable) {
                L.e(TAG, "文件上传失败：" + MyStringUtils.nullStrToEmpty(res));
                m_pDialog.dismiss();
                MyToastUtils.show(BrowserActivity.this, "上传失败，请重试", Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * 提交用户反馈
     */
    public void uploadResponse() {
        // A result of "1" means the feedback was stored; any other value gets a retry toast.
        RequestParams params = new RequestParams();
        params.put("response", responseContent);
        params.put("token", token);
        MyHttpUtils.post(this,"/bocm/index.php?act=feedback&op=add_member_response","", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        L.i(TAG, "提交用户反馈成功：" + MyStringUtils.nullStrToEmpty(response));
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    MyToastUtils.show(BrowserActivity.this, "您的反馈已成功提交！", Toast.LENGTH_LONG);
                                } else {
                                    MyToastUtils.show(BrowserActivity.this, "提交反馈失败，请重试", Toast.LENGTH_LONG);
                                }
                            } catch (JSONException e) {
                                L.e(TAG, "提交用户反馈失败[服务器错误]：" + MyStringUtils.nullStrToEmpty(response));
                                MyToastUtils.show(BrowserActivity.this, "服务器错误，请重试", Toast.LENGTH_LONG);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        L.e(TAG, "提交用户反馈失败：" + MyStringUtils.nullStrToEmpty(errorResponse));
                        MyToastUtils.show(BrowserActivity.this, "提交反馈失败，请重试", Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String res, Throwable  throwable) {
                        L.e(TAG, "提交用户反馈失败：" + MyStringUtils.nullStrToEmpty(res));
                        MyToastUtils.show(BrowserActivity.this, "提交反馈失败，请重试", Toast.LENGTH_LONG);
                    }

        });
    }

    /**
     * 友盟分享
     */
    public void onShare() {
        // The current URL is URL-encoded and sent to the server, which picks the share mode. "1"
        // hands sharing to the page's own onShare() function, "0" opens the share board with an
        // app-download message and the member's referral URL, and anything else reports failure.
        RequestParams params = new RequestParams();
        try {
            params.put("currentUrl", URLEncoder.encode(mWebView.getUrl(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        MyHttpUtils.post(this, "/bocm/index.php?act=share&op=isOnSharePage","", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                L.i(TAG, "获取分享类型成功：" + MyStringUtils.nullStrToEmpty(response));
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            mWebView.loadUrl("javascript:onShare()");
                        } else if (result.equals("0")) {
                            mLogo = new UMImage(BrowserActivity.this, "https://www.app-host.example/icon/logo_boc.png");
                            // The debug flag adds a development marker to the share title.
                            mShareTitle = getString(R.string.app_name) + "app下载" + (CfgMgr.DEBUG_MODE? "（开发版）" : "");
                            mShareText = "来一份乡村的特产，送一份冬天的温暖，帮一户乡亲的困难";
                            mShareUrl = getShareUrl();
                            new ShareAction(BrowserActivity.this).setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                                            SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE)
                                    .setShareboardclickCallback(shareBoardlistener).open();
                        } else {
                            MyToastUtils.show(BrowserActivity.this, "分享失败，请重试", Toast.LENGTH_LONG);
                        }
                    } catch (JSONException e) {
                        L.e(TAG, "获取分享类型失败[服务器错误]：" + MyStringUtils.nullStrToEmpty(response));
                        MyToastUtils.show(BrowserActivity.this, "服务器错误，请重试", Toast.LENGTH_LONG);
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                L.e(TAG, "获取分享类型失败：" + MyStringUtils.nullStrToEmpty(errorResponse));
                MyToastUtils.show(BrowserActivity.this, "分享失败，请重试", Toast.LENGTH_LONG);
            }
            @Override
            public void onFailure(int i, Header[] headers, String res, Throwable throwable) {
                L.e(TAG, "获取分享类型失败：" + MyStringUtils.nullStrToEmpty(res));
                MyToastUtils.show(BrowserActivity.this, "分享失败，请重试", Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * 压缩图片，防止OOM
     * @param filePath
     * @return
     */
    public Bitmap decodeSampledBitmapFromFiel(String filePath) {
        // Decodes twice: the first pass only fills outWidth and outHeight, which
        // calculateInSampleSize turns into a subsampling factor for the real decode. A path that
        // cannot be decoded makes both passes return null.
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // 先只读取图片尺寸
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    public int calculateInSampleSize(BitmapFactory.Options options) {
        // 图片原来的宽高
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Divides the pixel count by 1,300,000 and adds one when the quotient exceeds 1. For 4000
        // x 3000 = 12,000,000 pixels the quotient is 9, giving 10. 2000 x 1000 gives 1 and 1000 x
        // 1000 gives 0, and BitmapFactory treats values below 1 as 1, so both decode at full size.
        int inSampleSize =width*height/1300000;
        if(inSampleSize >1){
            inSampleSize++;
        }
        return inSampleSize;
    }

    /**
     * 判断网络是否接入网络
     * @return
     */
    public boolean isInOnline() {
        // Shows a toast as a side effect whenever the device is offline, so each failed check
        // tells the user to set up the network.
        boolean isConneted = MyNetworkUtils.isNetworkConnected(this);
        if (!isConneted) {
            MyToastUtils.show(this, "请先设置网络", Toast.LENGTH_LONG);
            return false;
        }
        return true;
    }
    /**
     * 微信支付
     */
    private void sendWxPayReq(String prepay_id, String sign, String noncestr, String timestamp) {
        // packageValue is the fixed Sign=WXPay value, and the prepay id, nonce, timestamp and sign
        // are passed on unchanged from the server's pay info. A false return from sendReq is not
        // reported; the handler reacts later to WX_PAY_OK and WX_PAY_BACK events.
        PayReq req = new PayReq();
        req.appId			= "YOUR_WX_APP_ID";
        req.partnerId		= "YOUR_WX_PARTNER_ID";
        req.prepayId		= prepay_id;    // 预支付交易会话ID
        req.packageValue	= "Sign=WXPay";	// 扩展字段
        req.nonceStr		= noncestr;     // 随机字符串
        req.timeStamp		= timestamp;    // 时间戳
        req.sign			= sign;         // 签名

        boolean result = wxApi.sendReq(req);
        if (result) {
            L.v(TAG, "调用微信支付成功");
        }
    }

    /**
     * 阿里支付
     */
    public void alipayPay(String info) {
        final String payInfo = info; //订单信息

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(BrowserActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);

                Message msg = new Message();
                // PayTask.pay blocks until the payment flow ends, hence the worker thread.
                // MOBILE_ALIPAY_PAY_FLAG shares msg.what with the MsgEvent codes in the mUIHandler
                // switch, so its value must differ from all of them.
                msg.what = MOBILE_ALIPAY_PAY_FLAG;
                msg.obj = result;
                mUIHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
