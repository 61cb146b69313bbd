// Stand-in for the Umeng push SDK (not served by any registry), written from the app's calls.
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    public Notification getNotification(Context context, UMessage msg) {
        return null;
    }
}
