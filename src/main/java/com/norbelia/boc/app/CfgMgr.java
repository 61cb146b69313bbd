/*
 * Holds global settings as constants, plus one mutable singleton carrying the current server
 * scheme and host. setServer writes that pair to the default shared preferences. getInst reloads
 * both fields from there on each call, so getServerUrl, getAbsoluteUrl and the URLs built from
 * them follow the latest setting without a restart. When AppMgr has no context, getInst leaves the
 * fields as they were, which at first is the default server.
 */
package com.norbelia.boc.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.norbelia.boc.util.MyPrefUtils;
import com.norbelia.boc.util.StringUrl;

/**
 * 全局配置：运行模式、第三方平台参数和服务器地址
 */
public class CfgMgr {
    // 调试模式：输出日志，检查更新时上报dbg
    public static final boolean DEBUG_MODE = true;
    // 开发者模式：启用StrictMode（penaltyDeath会结束进程，平时关闭）
    public static final boolean DEVELOPER_MODE = false;
    // 工程模式：菜单中显示工程选项（设置服务器地址等）
    public static final boolean ENGINEERING_MODE = true;
    public static final int LOG_LEVEL = Log.VERBOSE;

    public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String UMENG_PUSH_MSG_SECRET = "YOUR_UMENG_PUSH_MSG_SECRET";

    // 上传超时（毫秒）
    public static final int UPLOAD_TIMEOUT = 60 * 1000;
    // 两次按返回键退出的间隔（毫秒）
    public static final long TIME_DELAYED_EXIT_MS = 2000;
    // 分享给朋友的页面，调用者在后面加上&member_id=
    public static final String APP_SHARE_URL = "http://www.app-host.example" + StringUrl.SHARE_URL;

    /**
     * getInst and setServer share these preference keys. Changing either key makes previously
     * saved addresses unreachable.
     */
    private static final String KEY_SERVER_SCHEME = "server_scheme";
    private static final String KEY_SERVER_HOST = "server_host";

    // 主服务器
    public final String DEFAULT_SERVER_SCHEME = "http:";
    public final String DEFAULT_SERVER_HOST = "www.app-host.example";
    // 测试服务器
    public final String BACKUP_SERVER_SCHEME = "http:";
    public final String BACKUP_SERVER_HOST = "test.app-host.example";
    // 当前服务器
    public String SERVER_SCHEME = DEFAULT_SERVER_SCHEME;
    /**
     * Overwritten by every getInst call that has a context, so a direct write to this public field
     * lasts only until the next call.
     */
    public String SERVER_HOST = DEFAULT_SERVER_HOST;

    private static final CfgMgr sInst = new CfgMgr();

    private CfgMgr() {
    }

    /**
     * 当前配置，服务器地址每次从设置中读取
     */
    public static synchronized CfgMgr getInst() {
        // getInst and setServer both lock the class, so a reload cannot interleave with a save and
        // mix the scheme of one setting with the host of another.
        Context context = AppMgr.getContext();
        if (context != null) {
            SharedPreferences prefs = MyPrefUtils.getPrefs(context);
            sInst.SERVER_SCHEME = prefs.getString(KEY_SERVER_SCHEME, sInst.DEFAULT_SERVER_SCHEME);
            sInst.SERVER_HOST = prefs.getString(KEY_SERVER_HOST, sInst.DEFAULT_SERVER_HOST);
        }
        return sInst;
    }

    /**
     * 设置当前服务器，保存到设置中，重启后仍然有效
     */
    public static synchronized void setServer(String scheme, String host) {
        MyPrefUtils.getPrefs(AppMgr.getContext()).edit()
                .putString(KEY_SERVER_SCHEME, scheme)
                .putString(KEY_SERVER_HOST, host)
                .commit();
    }

    public static String getServerUrl() {
        CfgMgr cfg = getInst();
        return cfg.SERVER_SCHEME + "//" + cfg.SERVER_HOST;
    }

    public static String getAbsoluteUrl(String relUrl) {
        return getServerUrl() + relUrl;
    }

    /**
     * 附加在页面和接口地址后的APP信息参数，以&开头
     */
    public static String getExtraParams() {
        PackageInfo pi = AppMgr.getAppPackageInfo(AppMgr.getContext());
        // Starts with "&", so it is meant to follow an existing query string. When package info is
        // unavailable, the version is reported as 0.
        return "&from=app&platform=android&channel=boc&version=" + (pi == null ? 0 : pi.versionCode);
    }

    public static String getAppCacheDir() {
        return AppMgr.getContext().getCacheDir().getAbsolutePath() + "/webcache";
    }
}
