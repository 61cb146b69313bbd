// Stand-in for the Umeng share SDK (not served by any registry), written from the app's calls.
package com.umeng.socialize.common;

public class SocializeConstants {

    public static String APPKEY;
}
