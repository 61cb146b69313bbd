// Stand-in for the Umeng push SDK (not served by any registry), written from the app's calls.
package com.umeng.message;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushAgent {

    private static PushAgent sInstance;

    private final Map<String, String> aliases = new HashMap<String, String>();
    private String registrationId;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler clickHandler;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    public void setAppkeyAndSecret(String appkey, String secret) {
    }

    /**
     * Makes a random local token and calls back at once, unlike Umeng, which registers the device
     * with its servers.
     */
    public void enable(IUmengRegisterCallback callback) {
        synchronized (this) {
            if (registrationId == null) {
                registrationId = UUID.randomUUID().toString().replace("-", "");
            }
        }
        if (callback != null) {
            callback.onRegistered(registrationId);
        }
    }

    public synchronized String getRegistrationId() {
        return registrationId;
    }

    public synchronized void setAlias(String alias, String type) {
        aliases.put(type, alias);
    }

    public synchronized String getAlias(String type) {
        return aliases.get(type);
    }

    public void setNotificaitonOnForeground(boolean show) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return clickHandler;
    }

    public void onAppStart() {
    }
}
