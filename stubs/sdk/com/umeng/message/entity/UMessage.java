// Stand-in for the Umeng push SDK (not served by any registry), written from the app's calls.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {

    public Map<String, String> extra;

    public UMessage(Map<String, String> extra) {
        this.extra = extra;
    }
}
