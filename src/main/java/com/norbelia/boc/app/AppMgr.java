/*
 * Application subclass that sets up logging, analytics, push messaging and a download-complete
 * receiver when the process starts, and then serves as a shared helper for the rest of the app. It
 * keeps a deque of open activities: addActivity and removeActivity maintain it, and
 * currentActivity, the finishActivity overloads, close, exit and restart read or empty it.
 * checkUpdate asks the server whether a newer build exists, enqueues the APK with DownloadManager
 * and records the id through addDownload. The receiver registered in onCreate matches that id on
 * completion and hands the file to installApk or a viewer. Static helpers cover package info,
 * process checks, device identifiers, serialized object files, email, and install or uninstall
 * intents.
 */
package com.norbelia.boc.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.norbelia.boc.R;
import com.norbelia.boc.model.MsgEvent;
import com.norbelia.boc.util.L;
import com.norbelia.boc.util.MyFileUtils;
import com.norbelia.boc.util.MyHttpUtils;
import com.norbelia.boc.util.MyPrefUtils;
import com.norbelia.boc.util.MyStringUtils;
import com.norbelia.boc.util.MyToastUtils;
import com.norbelia.boc.util.MyUiUtils;
import com.norbelia.boc.util.SMS4Utils;
import com.norbelia.boc.view.BrowserActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.common.SocializeConstants;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全局应用管理
 */
public class AppMgr extends Application {
    /**
     * Log tag shared by every log call in this class, including the static helpers that have no
     * instance.
     */
    private static final String TAG = AppMgr.class.getSimpleName();

    /**
     * Set once in onCreate to the application context, so code without its own Context can reach
     * one through getContext; it is null until onCreate has run.
     */
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    /**
     * Open activities in the order addActivity received them. The tail is treated as the current
     * one, and addActivity keeps out nulls and duplicates.
     */
    private final Deque<Activity> activityList = new LinkedList<Activity>();

    /**
     * Per-process flag read through isSplashAlreadyShown; close and exit reset it to false, so the
     * splash is treated as not yet shown after either.
     */
    private boolean mSplashShown = false;

    /**
     * Ids returned by DownloadManager.enqueue for downloads this app started. The completion
     * receiver acts only on ids found here and removes each one once handled, so completion
     * broadcasts for other downloads are ignored.
     */
    private List<Long> mDownloadIdList = new LinkedList<Long>();

    /**
     * Static, so regDownloadReceiver registers at most one receiver per process; null means not
     * registered, and unregDownloadReceiver sets it back to null.
     */
    private static BroadcastReceiver mDownloadReceiver = null;

    /**
     * Bound to the main looper, so delayed work posted here (the update check and the post-exit
     * actions) runs on the UI thread whatever thread posts it.
     */
    private final Handler mAppHandler = new Handler(Looper.getMainLooper());


    /**
     * Order matters here: logging is configured first so later steps can log, sContext is set
     * before any helper needs it, and the push handlers are installed before pushAgent.onAppStart
     * is called.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        L.setEnabled(CfgMgr.DEBUG_MODE);
        L.setLogLevel(CfgMgr.LOG_LEVEL);
        L.d(TAG, "onCreated()");

        sContext = getApplicationContext();

        //友盟数据统计
        MobclickAgent.setDebugMode(CfgMgr.DEBUG_MODE);//page数据统计的界面调试

        //统计时长埋点
        MobclickAgent.openActivityDurationTrack(false);

        //自定义APP信息
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(
                this.getApplicationContext(),
                CfgMgr.UMENG_APP_KEY, "17sy",
                MobclickAgent.EScenarioType.E_UM_NORMAL, true));

        //友盟社会化分享
        //设置友盟社会化组件appkey
        SocializeConstants.APPKEY = CfgMgr.UMENG_APP_KEY;
        //设置微信
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        //设置QQ
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");


        //友盟message推送
        PushAgent pushAgent = PushAgent.getInstance(this);
        //注册推送服务，每次调用register方法都会回调该接口
        pushAgent.setAppkeyAndSecret(CfgMgr.UMENG_APP_KEY, CfgMgr.UMENG_PUSH_MSG_SECRET);
        //消息推送服务
        pushAgent.enable(new IUmengRegisterCallback() {
            // Called by the push SDK once registration succeeds. It sets the alias to the value
            // from getDeviceId under the alias type "did", so the device is also addressable by
            // that id, not only by its token.
            @Override
            public void onRegistered(final String device_token) {
                L.v(TAG, "友盟消息推送注册成功：device_token = " + device_token);

                //设置消息推送别名
                PushAgent.getInstance(AppMgr.this).setAlias(AppMgr.getDeviceId(AppMgr.this), "did");
            }
        });
        //应用程序运行时，设置是否弹出通知栏消息
        pushAgent.setNotificaitonOnForeground(true);
        //消息接收
        pushAgent.setMessageHandler(new UmengMessageHandler() {
            // Builds no notification and returns null; its only effect is posting a
            // CHECK_MEM_IS_RED_POT_SHOW event on the default EventBus for subscribers to react to.
            @Override
            public Notification getNotification(Context context, final UMessage msg) {
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.CHECK_MEM_IS_RED_POT_SHOW));

                return null;
            }
        });
        //消息点击
        pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            // Handles a tap on a push notification: getUmengIntent copies the message extras into
            // a new intent, and BrowserActivity is started with it.
            @Override
            public void launchApp(Context context, final UMessage msg) {
                Intent intent = new Intent();
                getUmengIntent(intent, msg);
                MyUiUtils.startActivity(context, BrowserActivity.class, intent);
            }
        });

        L.v(TAG, "友盟消息推送：device_token = " + pushAgent.getRegistrationId());
        pushAgent.onAppStart();

        // 注册EventBus总线
        EventBus.getDefault().register(this);

        // 注册下载完成事件的广播接收器
        regDownloadReceiver();

        // 开发者模式下启用StrictMode检查
        if (CfgMgr.DEVELOPER_MODE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // In developer builds the thread policy reports every detected violation with a dialog
            // and a log entry. The VM policy kills the process on leaked closables or SQLite
            // objects, and on newer API levels it also checks leaked registrations and file Uri
            // exposure.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyDialog().penaltyLog().build());
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            builder.detectLeakedClosableObjects().detectLeakedSqlLiteObjects().penaltyDeath().penaltyLog();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.detectLeakedRegistrationObjects();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                builder.detectFileUriExposure();
            }
            StrictMode.setVmPolicy(builder.build());
        }
    }

    /**
     * Copies the message's string extras into the given intent and returns that same intent; a
     * null intent or message, or a message with no extras, leaves it unchanged. Entries with a
     * null key are skipped, but null values are still put. Example: extras {url: x, null: y} add
     * one extra, url.
     */
    private static Intent getUmengIntent(Intent intent, UMessage msg) {
        if(intent != null && msg != null) {
            if(msg.extra == null) {
                return intent;
            }

            for (Map.Entry<String, String> entry : msg.extra.entrySet()) {
                String key = entry.getKey();
                String val = entry.getValue();

                if(key == null) {
                    continue;
                }

                intent.putExtra(key, val);
            }
        }

        return intent;
    }

    /**
     * 注册下载事件的广播接收器
     */
    public void regDownloadReceiver() {
        // Guarded by the static field, so repeated calls do not register a second receiver.
        if(mDownloadReceiver == null) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

            mDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // -1 is the value used when the broadcast carries no id, and it only matches
                    // if that value was added to the list.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (mDownloadIdList.contains(downloadId)) {
                        // Removed through Long.valueOf so remove(Object) is chosen; passing the
                        // primitive long would not compile against remove(int index), and an int
                        // would remove by position.
                        mDownloadIdList.remove(Long.valueOf(downloadId));
                        DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        String mimeType = mgr.getMimeTypeForDownloadedFile(downloadId);
                        Uri uri = mgr.getUriForDownloadedFile(downloadId);
                        if (uri != null) {
                            L.i(TAG, "下载完成：[" + mimeType + "] " + uri.getPath());
                            // The extension is taken from the Uri path. An apk goes to installApk
                            // with that path; any other type is opened with ACTION_VIEW using the
                            // mime type reported by the download manager.
                            String fileExt = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
                            if (fileExt.equals("apk")) {
                                installApk(getApplicationContext(), uri.getPath());
                            } else {
                                Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                                viewIntent.setDataAndType(uri, mimeType);
                                // content://的下载文件须授权给安装器等打开方读取
                                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                MyUiUtils.startActivity(context, viewIntent);
                            }
                        } else {
                            L.w(TAG, "下载失败：[ " + downloadId + " ]");
                        }
                    }
                }
            };

            registerReceiver(mDownloadReceiver, iFilter);
            L.d(TAG, "下载监听器已启动");
        }
    }

    /**
     * 注销下载事件的广播接收器
     */
    public void unregDownloadReceiver() {
        // Acts only while a receiver is registered, so a second call is a no-op; the private exit
        // calls it before scheduling its post-exit action.
        if (mDownloadReceiver != null) {
            unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
            L.d(TAG, "下载监听器已注销");
        }
    }

    /**
     * Must receive the id returned by enqueue before the download completes, or the completion
     * broadcast is ignored. Duplicates are kept, and each completion removes one occurrence.
     */
    public void addDownload(long dlId) {
        mDownloadIdList.add(dlId);
    }

    //receive message posted on the bus
    @Subscribe
    public void onEvent(MsgEvent.Event event) {
        switch ((Integer) event.message) {
        }
    }

    //receive message posted on the bus
    @Subscribe
    public void onEvent(MsgEvent.PushMsgReceivedEvent event) {
        L.d(TAG, "push message received");
    }

    /**
     * 捕捉全部Activity到列表
     *
     * @param activity
     */
    public void addActivity(Activity activity) {
        // Ignores null and already-tracked activities, so each activity appears at most once and
        // keeps the position of its first add.
        if(activity == null || activityList.contains(activity))
            return;

        activityList.add(activity);
    }


    /**
     * 捕当前Activity移出列表
     *
     * @param activity
     */
    public void removeActivity(Activity activity) {
        if(activity == null)
            return;

        // Removes the first matching entry; an activity not in the list leaves it unchanged.
        activityList.remove(activity);
    }


    /**
     * 获取列表尾部（最近加入）的Activity
     *
     * @return
     */
    public Activity currentActivity() {
        // Returns the most recently added activity still tracked, or null when the list is empty.
        // The tail reflects add order, not which activity has focus.
        Activity activity = null;
        if (!activityList.isEmpty())
            activity = activityList.peekLast();
        return activity;
    }


    /**
     * 退出列表尾部（最近加入）的Activity
     */
    public void finishActivity() {
        // Finishes the tail activity through the single-activity overload, which also takes it out
        // of the list.
        if (!activityList.isEmpty()) {
            Activity activity = activityList.peekLast();
            finishActivity(activity);
        }
    }

    /**
     * 退出指定的Activity
     *
     * @param activity
     */
    public void finishActivity(Activity activity) {
        // Removes the activity before calling finish, so the list no longer holds it; a later
        // removeActivity for the same activity then finds nothing.
        if (activity != null) {
            activityList.remove(activity);
            activity.finish();
        }
    }

    /**
     * 按照指定类名退出Activity
     *
     * @param cls
     */
    public void finishActivity(Class<?> cls) {
        // 遍历副本，finishActivity会从列表中移除元素
        for (Activity activity : new LinkedList<Activity>(activityList)) {
            // Compares exact classes, so instances of subclasses of cls are not finished.
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    /**
     * 退出全部的Activity
     */
    public void finishAllActivity() {
        // Iterates the live list, so nothing may remove entries during this loop. finish only
        // requests destruction, and the list is cleared afterwards, so later removeActivity calls
        // find nothing to remove.
        for (Activity activity : activityList) {
            if (activity != null)
                activity.finish();
        }
        activityList.clear();
    }


    /**
     * 退出应用
     */
    public void close() {
        try {
            // Posts to the main handler, so the activities are finished on the UI thread. Unlike
            // exit, it keeps the download receiver registered and does not end the process.
            mAppHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 关闭Activity列表
                    finishAllActivity();
                    setSplashAlreadyShown(false);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 完全退出，杀死应用程序
     */
    public void exit() {
        // Ends the process with System.exit(0), which runs 500 ms after the private exit has asked
        // every tracked activity to finish.
        exit(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        });
    }

    /**
     * Shared teardown for exit and restart: clears the activity list, resets the splash flag,
     * unregisters the download receiver, then schedules postRun on the main looper after 500 ms.
     * Any exception in these steps is swallowed, and if one occurs before the scheduling line,
     * postRun never runs.
     */
    private void exit(Runnable postRun) {
        try {
            // 关闭Activity列表
            finishAllActivity();
            setSplashAlreadyShown(false);
            // 注销下载事件广播接收器
            unregDownloadReceiver();

            if (postRun != null)
                mAppHandler.postDelayed(postRun, 500);
        } catch (Exception e) {
        }
    }

    /**
     * 重新启动应用
     */
    public void restart(final Activity activity) {
        // Runs the same teardown as exit but, instead of killing the process, relaunches the app
        // after the 500 ms delay, using the given activity to start the launch intent.
        exit(new Runnable() {
            @Override
            public void run() {
                restartApplication(activity);
            }
        });
    }

    public static void restartApplication(Activity activity) {
        // Builds the package's launcher intent and adds FLAG_ACTIVITY_CLEAR_TOP, so an existing
        // instance of the launch activity in the task is reused and the activities above it are
        // cleared.
        Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * 获取应用程序版本信息
     *
     * @param context
     * @return
     */
    public static PackageInfo getAppPackageInfo(Context context) {
        // Flags 0 requests no extra details such as activities or signatures; null is returned if
        // the package manager cannot find this app's own package name.
        PackageManager manager = context.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, "error: cannot get application package info: " + e.getMessage());
        }
        return pkgInfo;
    }

    /**
     * 判断当前应用程序是否在前台运行
     *
     * @return true or false
     */
    public static boolean isAppInForeground(final Context context) {
        // Scans the running processes for the one named exactly after the package and reports
        // whether its importance is IMPORTANCE_FOREGROUND. It decides on the first name match and
        // returns false when no process has that name.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (!process.processName.equals(context.getPackageName())) {
                continue;
            }
            return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }

    /**
     * 检查应用是否正在运行
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isAppRunning(final Context context, final String packageName) {
        // Null or empty names return false at once. A process counts as running only when its
        // process name equals packageName ignoring case; the pkgList entries are logged and put
        // into the map, but the result depends only on process names.
        if(packageName == null || packageName.equals("")) return false;

        Map<String, ActivityManager.RunningAppProcessInfo> pkgProcessAppMap = new HashMap<String, ActivityManager.RunningAppProcessInfo>();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
            int pid = appProcess.pid;
            String processName = appProcess.processName;
            L.v(TAG, "processName: " + processName + "  pid: " + pid);
            if(processName.equalsIgnoreCase(packageName)) {
                return true;
            }

            String[] pkgNameList = appProcess.pkgList;
            for(int i = 0; i < pkgNameList.length; i++) {
                String pkgName = pkgNameList[i];
                L.v(TAG, "    packageName " + pkgName + " at index " + i + " in process " + pid);
                pkgProcessAppMap.put(pkgName, appProcess);
            }
        }

        return false;
    }

    public static boolean isFirstRun(Context context) {
        // Returns true only on the first call after install or a data clear: the default true is
        // read once, then "first-run" is stored as false with commit, which writes synchronously.
        // Every later call, even in the same session, returns false.
        boolean firstRun = MyPrefUtils.getPrefs(context).getBoolean("first-run", true);

        if (firstRun) {
            L.i(TAG, "app first run");
            MyPrefUtils.getPrefs(context).edit().putBoolean("first-run", false).commit();
        } else
            L.i(TAG, "app already run");

        return firstRun;
    }

    /**
     * 检查自动更新
     */
    public void checkUpdate(final Context context) {
        // Runs 2000 ms later on the main handler. The query carries the current versionCode and a
        // dbg or rel build tag; for example, versionCode 12 in a release build appends
        // &ver=12&build=rel after the extra params.
        mAppHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PackageInfo pi = getAppPackageInfo(context);
                String buildType = CfgMgr.DEBUG_MODE ? "dbg" : "rel";
                String url = "/api/index.php?act=update&op=index" +
                        CfgMgr.getExtraParams() +
                        "&ver=" + pi.versionCode +
                        "&build=" + buildType;

                MyHttpUtils.get(context, url, null, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        L.i(TAG, "检查自动更新成功：" + MyStringUtils.nullStrToEmpty(response));
                        if (response != null) {
                            String update;
                            try {
                                update = response.getString("update");
                                // Only a case-insensitive "yes" goes on to the dialog. A missing
                                // key among update, new_version, update_log or apk_url throws
                                // JSONException, which is logged as a server error and shows no
                                // dialog.
                                if (!TextUtils.isEmpty(update) && update.equalsIgnoreCase("yes")) {
                                    String newVersion = response.getString("new_version");
                                    String update_log = response.getString("update_log");
                                    if (!TextUtils.isEmpty(update_log)) {
                                        // Each "|||" in the log text becomes a newline for the
                                        // dialog, so "a|||b" is shown as two lines.
                                        update_log = update_log.replace("|||", "\n");
                                    }
                                    String tmp_apk_url = response.getString("apk_url");
                                    if (!TextUtils.isEmpty(tmp_apk_url)) {
                                        tmp_apk_url = tmp_apk_url.replace("\\/", "/");
                                    }
                                    final String apk_url = tmp_apk_url;

                                    MyUiUtils.showDialog(context,
                                            getString(R.string.abc_found_new_version),
                                            newVersion + "\n" + update_log,
                                            getString(R.string.abc_update), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        // Tapping update enqueues a request into the public
                                                        // Downloads directory, sends the WebView cookies for
                                                        // that URL, and shows a completion notification. The
                                                        // returned id goes through addDownload so the
                                                        // receiver can install the file when it completes.
                                                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apk_url));
                                                        String mimeType = MyFileUtils.getMimeTypeFromUrl(apk_url);
                                                        request.setMimeType(mimeType);
                                                        String cookies = CookieManager.getInstance().getCookie(apk_url);
                                                        request.addRequestHeader("cookie", cookies);
                                                        request.setDescription("下载中...");
                                                        request.setTitle(URLUtil.guessFileName(apk_url, null, mimeType));
                                                        request.allowScanningByMediaScanner();
                                                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                                                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(apk_url, null, mimeType));
                                                        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                                        long dlId = dm.enqueue(request);
                                                        addDownload(dlId);
                                                        MyToastUtils.show(getApplicationContext(), "开始下载...");
                                                    } catch (SecurityException ex) {
                                                        // A SecurityException from building or enqueueing
                                                        // the request, such as an unusable storage path,
                                                        // falls back to opening the URL in a browser.
                                                        L.w(TAG, "本地存储路径无效：path = " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                                                        MyUiUtils.launchBrowser(getApplicationContext(), apk_url);
                                                    }
                                                }
                                            },
                                            getString(R.string.abc_cancel), null);
                                }
                            } catch (JSONException e) {
                                L.e(TAG, "检查自动更新失败[服务器错误]：" + MyStringUtils.nullStrToEmpty(response));
                            }
                        }
                    }

                    // Both failure overloads only log the response; no retry or dialog follows.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        L.e(TAG, "检查自动更新失败：" + MyStringUtils.nullStrToEmpty(errorResponse));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        L.e(TAG, "检查自动更新失败：" + MyStringUtils.nullStrToEmpty(responseString));
                    }
                });
            }
        }, 2000);
    }

    /**
     * True when at least one activity resolves ACTION_IMAGE_CAPTURE with MATCH_DEFAULT_ONLY. This
     * checks for an app that can capture, not for camera hardware.
     */
    public static boolean hasCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 查看能匹配上能处理这个意图的activity有多少
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (apps.size() > 0);
    }

    /**
     * 判断闪屏广告是否已显示过
     *
     * @return true or false
     */
    public boolean isSplashAlreadyShown() {
        L.d(TAG, "isSplashAlreadyShown(): " + mSplashShown + " [" + this + "]");
        return mSplashShown;
    }

    /**
     * 设置闪屏广告已显示过的标记
     *
     * @param alreadyShown
     */
    public void setSplashAlreadyShown(boolean alreadyShown) {
        L.d(TAG, "setSplashAlreadyShown(" + alreadyShown + "): [" + this + "]");
        mSplashShown = alreadyShown;
    }

    /*
     * 获取DeviceID和MAC
     */
    public static String getDeviceInfo(Context context) {
        // Builds a JSON string with mac and device_id. The id falls back in order: the telephony
        // device id, then the Wi-Fi MAC unless it equals the fixed value named below, then
        // Settings.Secure.ANDROID_ID. Any other exception, such as a null service, is logged and
        // null is returned.
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = null;
            try {
                device_id = tm.getDeviceId();
            } catch (SecurityException e) {
                // Android 10起普通应用无权读取，改用下面的MAC或Android ID
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            // The mac key holds the raw value, even when it is the fixed value that is rejected as
            // an id.
            json.put("mac", mac);

            // Android 6起各设备的MAC都是同一占位值，不能作ID
            if (TextUtils.isEmpty(device_id) && !"02:00:00:00:00:00".equals(mac)) {
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            L.e(TAG, "getDeviceInfo(): " + e.getMessage());
        }
        return null;
    }

    /*
     * 获取DeviceID
     */
    public static String getDeviceId(Context context) {
        // Same fallback chain as getDeviceInfo, without the JSON wrapper. onRegistered uses the
        // result as the push alias, so changing the chain changes the alias a device registers.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = null;
            try {
                device_id = tm.getDeviceId();
            } catch (SecurityException e) {
                // Android 10起普通应用无权读取，改用下面的MAC或Android ID
            }
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();

            // Android 6起各设备的MAC都是同一占位值，不能作ID
            if (TextUtils.isEmpty(device_id) && !"02:00:00:00:00:00".equals(mac)) {
                device_id = mac;
            }

            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            return device_id;
        } catch (Exception e) {
            L.e(TAG, "getDeviceId: " + e.getMessage());
        }
        return null;
    }


    /**
     * Saves the object to a file in the device storage
     *
     * @param serObj The object to be saved, the object must implement Serializable
     * @param fileName The filename
     *
     * @return Whether saved successfully.
     */
    public static synchronized boolean saveObject(Serializable serObj, String fileName) {
        // Writes serObj with Java serialization and returns true on success. On any failure, an
        // existing file at that name is deleted, so a failed write does not leave a truncated
        // file. Close errors are swallowed, including the null stream when opening failed. The
        // lock on the class is shared with readObject, so a read and a write cannot interleave.
        boolean result = true;
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(fileName);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(serObj);
            oos.flush();
        } catch (FileNotFoundException e) {
            result = false;
            L.e(TAG, e.getMessage());
        } catch (IOException e) {
            result = false;
            L.e(TAG, e.getMessage());
        } catch (Exception e) {
            result = false;
            L.e(TAG, e.getMessage());
        } finally {
            try {
                oos.close();
            } catch (Exception e) {
            }
            try {
                fos.close();
            } catch (Exception e) {
            }
            if (!result) {
                try {
                    File file = new File(fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                }
            }
        }
        return result;
    }


    /**
     * Reads the object from the specified file in the device storage.
     *
     * @param fileName The filename
     *
     * @return The object read from the specified file on the device storage.
     */
    public static synchronized Serializable readObject(String fileName) {
        // Returns the deserialized object, or null on any failure. A failure, whether from a
        // missing file, a corrupt stream or a class that no longer matches, also deletes the file,
        // so later reads return null until it is saved again.
        boolean result = true;
        Serializable serObj = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(fileName);
            ois = new ObjectInputStream(fis);
            serObj = (Serializable) ois.readObject();
        } catch (FileNotFoundException e) {
            result = false;
            L.e(TAG, e.getMessage());
        } catch (IOException e) {
            result = false;
            L.e(TAG, e.getMessage());
        } catch (ClassNotFoundException e) {
            result = false;
            L.e(TAG, e.getMessage());
        } catch (Exception e) {
            result = false;
            L.e(TAG, e.getMessage());
        } finally {
            try {
                ois.close();
            } catch (Exception e) {
            }
            try {
                fis.close();
            } catch (Exception e) {
            }
            if (!result) {
                try {
                    File file = new File(fileName);
                    file.delete();
                } catch (Exception e) {
                }
            }
        }
        return serObj;
    }

    /**
     * Plain holder passed to sendEmail; array fields left null become null extras, and type
     * defaults to plain/text.
     */
    public static class EmailInfo {
        public String[] reciver = null;  //收件人
        public String[] cc = null;  //抄送
        public String[] bcc = null;  //密送
        public String subject = ""; //主题
        public String msg = "";  //内容
        public String type = "plain/text"; //图片格式的类型为image/*
    }

    /**
     * 发送邮件
     *
     * @param context
     * @param obj
     */
    public static void sendEmail(Context context, EmailInfo obj) {
        // A null obj is ignored. FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity
        // context, such as the application context.
        if (obj == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, obj.reciver);
        intent.putExtra(android.content.Intent.EXTRA_CC, obj.cc);
        intent.putExtra(android.content.Intent.EXTRA_BCC, obj.bcc);
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, obj.subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, obj.msg);
        intent.setType(obj.type);

        context.startActivity(intent); //这里最好try一下，有可能会异常。 万一系统没有装邮件客户端
    }


    /**
     * 安装APK
     *
     * @param path apk路径
     *
     */
    public static void installApk(Context context, String path) {
        if(!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && file.length() > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }

    /**
     * uninstall apk
     * @param context
     * @param packageName
     */
    public static void uninstallApk(Context context, String packageName) {
        // Opens the system uninstall prompt for packageName through a package: Uri; the user
        // confirms the removal there.
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }



    /**
     * 测试国密算法
     */
    private static void testSMS4()
    {
        // Round-trips a sample string through SMS4Utils encode and decode with the same key bytes
        // and logs both results. The encoded bytes are logged as a String built with the default
        // charset, so that log line shows raw bytes rather than text.
        final String key = "2016112220161122";
        final String data = "你好 world!";
        byte[] enOut = SMS4Utils.encodeSMS4(data, key.getBytes());
        final String enData = new String(enOut);
        L.i(TAG, "SM4 encoded: " + data + " => " + enData);

        final String deData = SMS4Utils.decodeSMS4toString(enOut, key.getBytes());
        L.i(TAG, "SM4 decoded: " + enData + " => " + deData);
    }
}
