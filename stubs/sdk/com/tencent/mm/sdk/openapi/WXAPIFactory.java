// Stand-in for the WeChat open SDK (not served by any registry), written from the app's calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

    private static volatile boolean sAnswerPaid;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StubWXAPI(context, appId);
    }

    /** For tests only: makes the next pay answers ERR_OK (paid) instead of ERR_USER_CANCEL. */
    public static void setAnswerPaidForTest(boolean paid) {
        sAnswerPaid = paid;
    }

    static boolean answerPaid() {
        return sAnswerPaid;
    }
}
