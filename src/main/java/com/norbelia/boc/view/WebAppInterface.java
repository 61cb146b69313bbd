/*
 * Acts as the bridge that a WebView page calls through JavaScript. Most methods skip empty
 * arguments and otherwise post a MsgEvent.Event on the default EventBus, usually with the context
 * attached, so a subscriber can do the actual work. Several methods first store their argument in
 * a public field (share text, pay info, token, member id) and post an event with a null payload,
 * so the handler has to read the value back from this object. Image upload goes through
 * uploadFile: it parses JSON into the upload fields, then on the UI thread shows a chooser that
 * starts either the camera or a gallery pick for result on the hosting Activity.
 */
package com.norbelia.boc.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.norbelia.boc.app.AppMgr;
import com.norbelia.boc.model.MsgEvent;
import com.norbelia.boc.util.MyPrefUtils;
import com.norbelia.boc.util.MyToastUtils;
import com.norbelia.boc.util.MyUiUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 暴露给前端WebView的JavaScript接口，多数调用通过EventBus转发给本地处理。
 */

public class WebAppInterface {
    /**
     * The photo paths cast this to Activity, so the object must be built with an Activity rather
     * than a plain Context.
     */
    private Context mContext;
    /**
     * share, storeToken, wxPay and alipayPay write these public fields just before posting an
     * event with no payload; the event handler reads them from here.
     */
    public String shareText;
    public String shareUrl;
    public String payInfo;
    public String orderInfo;
    public String member_id;
    /**
     * The order of these labels sets the dialog indexes: 0 starts the camera and 1 opens the
     * gallery in selectImageMethod.
     */
    public String[] DEFAULT_SEL_IMG_ITEMS = {"拍照","从相册中选择"};
    /**
     * uploadFile resets the upload state on every call. takePhotoWithMobile only sets the type, so
     * objId, token and the aspect values left by the previous uploadFile stay in place.
     */
    public String mUploadType = "";
    public String objId = "";
    public String token = "";
    /**
     * A value of 0 means no aspect ratio was given; only positive rates are stored.
     */
    public int mAspectX;
    public int mAspectY;
    public String mMobile;
    /**
     * These request codes go to startActivityForResult, and the Activity's result handler uses
     * them to tell a camera shot from a gallery pick.
     */
    public static final int REQ_PHOTO = 1;
    public static final int REQ_PHOTO_ZOOM = 2;
    public static final String IMAGE_UNSPECIFIED = "image/*";

    WebAppInterface(Context c) {
        mContext = c;
    }

    @ SuppressWarnings("unused")
    @JavascriptInterface
    public void call(String param) {
        // A null or empty string is dropped and no event is posted.
        if (!TextUtils.isEmpty(param)) {
            EventBus.getDefault().post(new MsgEvent.Event(
                    MsgEvent.MSG_WEBVIEW_CALL, param, mContext));
        }
    }

    /**
     * This method is used to show a toast on the screen
     *
     * @param toast Text to show
     */
    @JavascriptInterface
    public void showToast(String toast) {
        MyToastUtils.show(mContext, toast);
    }

    @JavascriptInterface
    public void dial(String number) {
        MyUiUtils.dial(mContext, number);
    }

    @JavascriptInterface
    public void takePhotoWithMobile(String mobile) {
        // This skips the chooser and opens the camera straight from the JavaScript call.
        mMobile = mobile;
        mUploadType = "gift_photo";
        takePhoto();
    }
    @JavascriptInterface
    public void uploadFile(String params) {
        JSONObject jo = null;
        try {
            jo = new JSONObject(params);
            mUploadType = "";
            token = "";
            // optString returns an empty string for a missing key, so an absent id leaves objId
            // empty.
            objId = TextUtils.isEmpty(jo.optString("id")) ? "" : jo.optString("id");
            if (jo.has("uploadType")) {
                mUploadType = jo.getString("uploadType");
            }
            if (jo.has("token")) {
                token = jo.getString("token");
            }
            // The ratio is reset here so that one call's crop ratio does not carry over to the
            // next.
            mAspectX = 0;
            mAspectY = 0;
            // The ratio is applied only when both keys are present, and each side is checked on
            // its own. For example, rateX "4" with rateY "0" gives mAspectX 4 and mAspectY 0.
            if (jo.has("rateX") && jo.has("rateY")) {
                int rateX = Integer.parseInt(jo.getString("rateX"));
                if (rateX > 0) {
                    mAspectX = rateX;
                }
                int rateY = Integer.parseInt(jo.getString("rateY"));
                if (rateY > 0) {
                    mAspectY = rateY;
                }
            }

            // JS调用在WebView的后台线程，对话框须在主线程显示
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectImageMethod(DEFAULT_SEL_IMG_ITEMS);
                }
            });
        } catch (JSONException e) {
            // If the JSON cannot be parsed, no dialog is shown. Fields assigned before the failing
            // call keep their new values.
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void share(String shareText, String shareUrl) {
        this.shareText = shareText;
        this.shareUrl = shareUrl;
        EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.CONFIRM_MSG_SHARE_TO, null, mContext));
    }

    @JavascriptInterface
    public void share2(String params) {
        // Unlike share, the raw parameter string travels in the event itself.
        EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.CONFIRM_MSG_SHARE_TO2, params, mContext));
    }

    @JavascriptInterface
    public void carPotUpdate() {
        EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.SET_TOOL_BAR_CART_RED_POT_SHOW));
    }

    @JavascriptInterface
    public String getDeviceId() {
        return AppMgr.getDeviceId(mContext);
    }
    @JavascriptInterface
    public String getAppInfo() {
        // The result is a pipe-separated string in a fixed field order, for example
        // "app|android|DEVICEID|boc|TOKEN|12". Callers split on "|" by position.
        final String from = "app", platform = "android";
        String deviceID = AppMgr.getDeviceId(mContext), channelId = "boc";
        // This also overwrites the token field with the token stored in prefs, which is an empty
        // string when none has been saved.
        token = MyPrefUtils.getPrefs(mContext, "userinfo").getString("token", "");
        PackageInfo packageInfo = AppMgr.getAppPackageInfo(mContext);
        int versionCode = packageInfo.versionCode;
        return from + "|" + platform + "|" + deviceID + "|" + channelId + "|" + token + "|" + versionCode;
    }

    @JavascriptInterface
    public void storeToken(String token, String member_id) {
        this.token = token;
        this.member_id = member_id;
        EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.SET_TOKEN, null, mContext));
    }

    @JavascriptInterface
    public void wxPay(String payInfo) {
        this.payInfo = payInfo;
        EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.WX_PAY, null, mContext));
    }

    @JavascriptInterface
    public void alipayPay(String orderInfo) {
        this.orderInfo = orderInfo;
        EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.ALIPAY_PAY, null, mContext));
    }

    @JavascriptInterface
    public void showMenuBar(String show) {
        if (!TextUtils.isEmpty(show)) {
            // Only the exact string "true" gives true; "True" or "1" give false. showToolbar and
            // showSoftKeypad follow the same rule.
            boolean showMenuBar = show.equals("true") ? true : false;
            EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.SHOW_MENU_BAR, showMenuBar, mContext));
        }
    }

    @JavascriptInterface
    public void showToolbar(String show) {
        if (!TextUtils.isEmpty(show)) {
            boolean showToolbar = show.equals("true") ? true : false;
            EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.SHOW_TOOL_BAR, showToolbar, mContext));
        }
    }

    @JavascriptInterface
    public void setToolbar(String strName) {
        if (!TextUtils.isEmpty(strName)) {
            EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.SET_TOOL_BAR, strName, mContext));
        }
    }

    @JavascriptInterface
    public void setBackUrl(String param) {
        if (!TextUtils.isEmpty(param)) {
            EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.SET_BACK_URL, param, mContext));
        }
    }
    @JavascriptInterface
    public void showProgressDialog(String show){
        if (!TextUtils.isEmpty(show)){
            // Unlike the other show methods, the raw string is passed on without turning it into a
            // boolean.
            EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.SHOW_PROGRESS_DIALOG, show, mContext));
        }
    }

    @JavascriptInterface
    public void showSoftKeypad(String show) {
        if (!TextUtils.isEmpty(show)) {
            boolean showSoftKeypad = show.equals("true") ? true : false;
            EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.SHOW_SOFT_KEYPAD, showSoftKeypad, mContext));
        }
    }

    @JavascriptInterface
    public void savePage(String html) {
        if(!TextUtils.isEmpty(html)) {
            // No context is attached here. WelcomeActivity's SAVE_PAGE handler stores p1 as the
            // cached splash HTML.
            EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.SAVE_PAGE, html));
        }
    }

    @ SuppressWarnings("unused")
    @JavascriptInterface
    public void launchBrowser(String url) {
        if (!TextUtils.isEmpty(url)) {
            EventBus.getDefault().post(new MsgEvent.Event(
                    MsgEvent.LAUNCH_BROWSER, url, mContext));
        }
    }

    @ SuppressWarnings("unused")
    @JavascriptInterface
    public void scanCode() {
        EventBus.getDefault().post(new MsgEvent.Event(
                MsgEvent.MSG_SCAN_CODE, null, mContext));
    }

    /**
     * This builds an AlertDialog, so it has to run on the UI thread; uploadFile calls it through
     * runOnUiThread.
     */
    public void selectImageMethod(String[] item){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case 0:
                        takePhoto();
                        break;

                    case 1:
                        // Picks from external image media; the result comes back under
                        // REQ_PHOTO_ZOOM.
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                        ((Activity) mContext).startActivityForResult(intent,REQ_PHOTO_ZOOM);
                        break;
                    default:
                        break;
                }
            }
        };
        builder.setItems(item, listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    private void takePhoto() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to temp.jpg in the external storage
        // root, replacing the file each time. The result handler finds the photo there instead of
        // in the returned intent.
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"temp.jpg")));
        ((Activity) mContext).startActivityForResult(openCameraIntent, REQ_PHOTO);
    }
}
