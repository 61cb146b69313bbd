/*
 * Static UI helpers that start activities, show dialogs, toggle the soft keyboard and add touch
 * feedback. Every intent-starting helper except startScanCodeActivity funnels through
 * startActivity(Context, Intent). That method adds FLAG_ACTIVITY_NEW_TASK when the context is not
 * an Activity, so calls from an application or service context also work. launchBrowser and dial
 * depend on the system resolving an implicit intent.
 */
package com.norbelia.boc.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.norbelia.boc.view.BrowserActivity;
import com.norbelia.boc.view.ScanCodeActivity;

import java.net.URLEncoder;

public class MyUiUtils {

    private MyUiUtils() {
        // prevent instantiation
        throw new AssertionError();
    }

    /**
     * 启动指定的Activity，带上原intent的action、数据和参数
     */
    public static void startActivity(Context context, Class<?> cls, Intent src) {
        // Copies the action, data and all extras of src, but not its component, so the target is
        // always cls. A null src yields a plain explicit intent.
        Intent intent = new Intent(context, cls);
        if (src != null) {
            intent.setAction(src.getAction());
            intent.setData(src.getData());
            intent.putExtras(src);
        }
        startActivity(context, intent);
    }

    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Android refuses to start an activity from a non-activity context unless this flag is
            // set.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void showDialog(Context context, String title, String message,
                                  String positiveText, DialogInterface.OnClickListener positiveListener,
                                  String negativeText, DialogInterface.OnClickListener negativeListener) {
        // show() both builds and displays the dialog, so the context must be able to host a
        // window. Either button dismisses the dialog after its listener runs.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }

    /**
     * 在系统浏览器中打开；没有可打开的应用时抛出ActivityNotFoundException
     */
    public static void launchBrowser(Context context, String url) {
        // Goes through the NEW_TASK rule above, like the other helpers.
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void startBrowserActivity(Context context, String url) {
        Intent intent = new Intent(context, BrowserActivity.class);
        // BrowserActivity解码该参数，这里先编码
        intent.putExtra(BrowserActivity.ARG_URL, URLEncoder.encode(url));
        startActivity(context, intent);
    }

    public static void startScanCodeActivity(Activity activity, int requestCode) {
        // The result arrives in the caller's onActivityResult with this requestCode.
        // ScanCodeActivity puts the decoded text, or null, under "result".
        activity.startActivityForResult(new Intent(activity, ScanCodeActivity.class), requestCode);
    }

    /**
     * 按下时显示按下颜色，松开后恢复
     */
    public static void setupButtonTouchEffect(View view, final int normalColor, final int pressedColor) {
        // Replaces any touch listener the view already had.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundColor(pressedColor);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundColor(normalColor);
                }
                // Returning false leaves the event unconsumed, so click handling still runs.
                // ACTION_CANCEL restores the color when a parent takes over the gesture.
                return false;
            }
        });
    }

    public static boolean isWeixinAvilible(Context context) {
        try {
            // Only presence matters here. Flags 0 requests no extra package data.
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showSoftKeypad(View view) {
        // The view is focused first so that the keyboard attaches to it. SHOW_IMPLICIT lets the
        // system decline to show it.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeypad(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window. Any attached
        // view in that window works.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void dial(Context context, String number) {
        // ACTION_DIAL only pre-fills the dialer and places no call, for example "tel:13800138000".
        startActivity(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
