/*
 * Gates every analytics call behind one static switch and forwards it to the UMeng MobclickAgent,
 * logging page and event calls at debug level first. The two list-timing helpers build a property
 * map of device data, list name, item count and network kind, then report the elapsed milliseconds
 * as the event's numeric value. When the switch is off, every method returns without touching the
 * agent or the log.
 */
package com.norbelia.boc.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 友盟统计工具
 */
public class MyUMengUtils {

    private static final String TAG = MyUMengUtils.class.getSimpleName();

    private static boolean mEnabled = true;

    public static void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public static boolean isEnabled() {
        return mEnabled;
    }

    public static void onResume(Context context, String className) {
        if(isEnabled())
        {
            MobclickAgent.onResume(context);
        }
    }

    public static void onPause(Context context, String className) {
        if(isEnabled())
        {
            MobclickAgent.onPause(context);
        }
    }

    public static void onPageStart(String page) {
        if(isEnabled())
        {
            L.d(TAG,"umeng: onPageStart(): " + page);
            MobclickAgent.onPageStart(page);
        }
    }

    public static void onPageEnd(String page) {
        if(isEnabled())
        {
            L.d(TAG,"umeng: onPageEnd(): " + page);
            MobclickAgent.onPageEnd(page);
        }
    }

    public static void onEvent(Context context, String event) {
        if(isEnabled())
        {
            L.d(TAG,"umeng: onEvent(): [" + event + "]");
            MobclickAgent.onEvent(context, event);
        }
    }

    public static void onEvent(Context context, String event, Map<String, String> props) {
        if(isEnabled())
        {
            L.d(TAG,"umeng: onEvent(): [" + event + "], props: " + props);
            MobclickAgent.onEvent(context, event, props);
        }
    }

    public static void onEventValue(Context context, String event, Map<String, String> props, int value) {
        if(isEnabled())
        {
            L.d(TAG,"umeng: onEventValue(): [" + event + "], props: " + props + ", value: " + value);
            MobclickAgent.onEventValue(context, event, props, value);
        }
    }

    /**
     * 统计列表刷新耗时
     *
     * @param miliSec 耗时（毫秒）
     */
    public static void onEventListLoadTime(Context context, String list, int size, int miliSec) {
        // An empty or null list name records nothing and logs nothing.
        if(isEnabled()  && !TextUtils.isEmpty(list))
        {
            // Network is "wifi" when MyNetworkUtils.isWifiEnabled reports true and "other"
            // otherwise, so mobile and offline states share one value.
            String wifi = MyNetworkUtils.isWifiEnabled(context) ? "wifi" : "other";
            Map<String, String> props = new HashMap<>();
            putCommonProps(props);
            props.put("list", list);
            props.put("size", String.valueOf(size));
            props.put("network", wifi);
            // Sent under the event name list_load_time with the duration as the value; for
            // example, a 1530 ms load of 20 items reports value 1530 with size "20".
            MyUMengUtils.onEventValue(context, "list_load_time", props, miliSec);

            // The duration is shown in seconds with one decimal for the log only: 1530 ms becomes
            // 1.5, written with the default locale's decimal separator.
            String duration = String.format(Locale.getDefault(), "%.1f", miliSec * 1.0 / 1000.0);
            L.i(TAG, "列表刷新时长: " + list + "[" + size + "], duration: " + duration + "s");
        }
    }

    /**
     * 统计列表刷新失败耗时
     *
     * @param miliSec 耗时（毫秒）
     */
    public static void onEventListLoadFailedTime(Context context, String list, int size, int miliSec) {
        if(isEnabled() && !TextUtils.isEmpty(list))
        {
            String wifi = MyNetworkUtils.isWifiEnabled(context) ? "wifi" : "other";
            Map<String, String> props = new HashMap<>();
            putCommonProps(props);
            props.put("list", list);
            props.put("size", String.valueOf(size));
            props.put("network", wifi);
            // Uses the same property set as the success case, told apart only by the event name
            // list_load_failed_time.
            MyUMengUtils.onEventValue(context, "list_load_failed_time", props, miliSec);

            String duration = String.format(Locale.getDefault(), "%.1f", miliSec * 1.0 / 1000.0);
            L.i(TAG, "列表刷新时长: " + list + "[" + size + "], duration: " + duration + "s");
        }
    }

    /**
     * Adds device data to every list-timing event: brand-model as BRAND:MODEL, and release-sdk
     * such as 9:28 for Android 9 at SDK level 28.
     */
    private static void putCommonProps(Map<String, String> props) {
        // 机器品牌与型号
        props.put("brand-model", Build.BRAND + ":" + Build.MODEL);
        // 系统版本与SDK级别
        props.put("release-sdk", Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT);
    }
}
