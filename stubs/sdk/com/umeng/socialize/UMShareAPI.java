// Stand-in for the Umeng share SDK (not served by any registry), written from the app's calls.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static UMShareAPI sInstance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (sInstance == null) {
            sInstance = new UMShareAPI();
        }
        return sInstance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is ever pending: share() answers at once.
    }
}
