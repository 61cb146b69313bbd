// Stand-in for the Umeng share SDK (not served by any registry), written from the app's calls.
// The platform keys are taken and not kept: the stand-in shares through the platform's own app.
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String id, String secret) {
    }

    public static void setQQZone(String id, String key) {
    }
}
