/*
 * Shows toasts from any thread by posting the Toast onto the main looper. The two-argument form
 * uses Toast.LENGTH_SHORT.
 */
package com.norbelia.boc.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MyToastUtils {

    private MyToastUtils() {
        // prevent instantiation
        throw new AssertionError();
    }

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * JavaScript接口在后台线程调用，提示统一在主线程显示
     */
    public static void show(final Context context, final String text, final int duration) {
        // The toast appears only once the main looper runs this post, even when the caller is
        // already on the main thread. The context is held until then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}
