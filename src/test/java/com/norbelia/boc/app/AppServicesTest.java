/*
 * Tests the application class AppMgr and the helpers around it by driving them through
 * Robolectric's shadows of system services, then reading results back from those shadows, from
 * preferences or from the captured log. The analytics and log switches are static and shared by
 * every test in the JVM, so the tests that change them put them back in finally blocks. The
 * network tests point CfgMgr either at a local BackendServer through TestSupport.startBackend or
 * at a socket that never answers. They then pump the main looper with waitFor until the loopj
 * handlers have reported.
 */
package com.norbelia.boc.app;

import static com.norbelia.boc.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.*;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.loopj.android.http.*;
import com.norbelia.boc.util.*;
import com.norbelia.boc.view.*;
import cz.msebera.android.httpclient.Header;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * The runner's application must be an AppMgr, or this cast throws before any test runs.
     */
    private final AppMgr app = (AppMgr) RuntimeEnvironment.getApplication();

    /**
     * Records what a request reported; -1 means nothing arrived yet, and the waits below test
     * status > 0, so a failure reported with status 0 would not end them.
     */
    static class Rec extends AsyncHttpResponseHandler {
        int status = -1; String body; boolean cancelled;
        public void onSuccess(int s, Header[] h, byte[] b) { body = new String(b); status = s; }
        public void onFailure(int s, Header[] h, byte[] b, Throwable t) { status = s; }
        public void onCancel() { cancelled = true; }
    }

    // screen resume/pause reach MobclickAgent's session only when enabled
    @Test
    public void resumePauseReportedOnlyWhenEnabled() throws Exception {
        // The session is observed through the preferences file the analytics library writes, by
        // reading its start and end timestamps.
        SharedPreferences um = app.getSharedPreferences("umeng_general_config", 0);
        // Reporting is off while the screen is set up and first paused, so only the resume and
        // pause below can write timestamps.
        MyUMengUtils.setEnabled(false);
        var c = buildActivity(WelcomeActivity.class).setup().pause();
        try {
            MyUMengUtils.setEnabled(true);
            c.resume();
            assertTrue(waitFor(() -> um.getLong("a_start_time", 0) > 0, 3000));
            // The default here is -1, so this passes only if the key is stored and holds 0, not if
            // it is merely absent.
            assertEquals(0, um.getLong("session_end_time", -1));
            c.pause();
            assertTrue(waitFor(() -> um.getLong("a_end_time", 0) > 0, 3000));
        } finally {
            // The switch is global; it is turned back on even when an assertion fails.
            MyUMengUtils.setEnabled(true);
            c.destroy();
        }
    }

    // L prefixes tags; drops low-level, disabled and empty messages
    @Test
    public void logFiltersByLevelAndPrefix() {
        // ShadowLog keeps entries across tests, so it is cleared before counting.
        ShadowLog.clear();
        try {
            // At INFO, d falls below the level, the e with an empty message is dropped, and the
            // last e is dropped because logging is off, which leaves exactly one entry.
            L.setLogLevel(Log.INFO);
            L.d("Tag", "low");
            L.i("Tag", "kept");
            L.e("Tag", "");
            L.setEnabled(false);
            L.e("Tag", "off");
        } finally {
            L.setEnabled(true);
            L.setLogLevel(Log.VERBOSE);
        }
        // Tags reach Log with a fixed label and " - " in front, so the lookup uses the prefixed
        // form.
        var logs = ShadowLog.getLogsForTag("示例机构定制版 - Tag");
        assertEquals(1, logs.size());
        assertEquals("kept", logs.get(0).msg);
    }

    // activity stack, finish by class, close finishes the rest
    @Test
    public void activityStackAndClose() {
        var c1 = buildActivity(WelcomeActivity.class).setup();
        var c2 = buildActivity(WelcomeActivity.class).setup();
        // c2 is never passed to addActivity here, yet finishActivity finishes it below, so the
        // stack must already hold screens once they are set up.
        Activity scan = buildActivity(ScanCodeActivity.class).setup().get();
        app.addActivity(scan);
        app.addActivity(c1.get());
        // c1 was added after scan and scan is still current, so adding a screen that is already on
        // the stack does not move it to the top.
        assertSame(scan, app.currentActivity());
        app.finishActivity(WelcomeActivity.class);
        assertTrue(c1.get().isFinishing() && c2.get().isFinishing() && !scan.isFinishing());
        assertSame(scan, app.currentActivity());
        app.close();
        // close takes effect only once the looper runs what it posted, so the checks follow
        // idleFor(0).
        idleFor(0);
        assertTrue(scan.isFinishing());
        assertNull(app.currentActivity());
        c1.destroy();
        c2.destroy();
    }

    // package info, first run, device id/info, process checks
    @Test
    public void appInfoDeviceAndProcesses() throws Exception {
        assertEquals(1, AppMgr.getAppPackageInfo(app).versionCode);
        // The first call reports a first run and records it; the second call already sees it as
        // recorded.
        assertTrue(AppMgr.isFirstRun(app));
        assertFalse(AppMgr.isFirstRun(app));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("8601");
        assertEquals("8601", AppMgr.getDeviceId(app));
        var info = new JSONObject(AppMgr.getDeviceInfo(app));
        // Besides the telephony id, the info JSON must carry a mac key.
        assertTrue(info.getString("device_id").equals("8601") && info.has("mac"));
        // no readable telephony id: the MAC placeholder every device shares is passed over for ANDROID_ID
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        // With the phone-state permission withdrawn, ANDROID_ID is the id that is left.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
        assertEquals("a1d", AppMgr.getDeviceId(app));
        assertEquals("a1d", new JSONObject(AppMgr.getDeviceInfo(app)).getString("device_id"));
        String pkg = app.getPackageName();
        // This process entry uses the app's own package name, which is what isAppInForeground
        // looks for.
        RunningAppProcessInfo me = new RunningAppProcessInfo(pkg, 1, new String[]{pkg});
        me.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(
                Arrays.asList(new RunningAppProcessInfo("com.x", 2, new String[]{"com.x"}), me));
        assertTrue(AppMgr.isAppInForeground(app) && AppMgr.isAppRunning(app, "com.x"));
        // An unknown package and an empty name both count as not running.
        assertFalse(AppMgr.isAppRunning(app, "com.none") || AppMgr.isAppRunning(app, ""));
        // The importance is changed on the object already given to the shadow, and
        // isAppInForeground reads it again on each call.
        me.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        assertFalse(AppMgr.isAppInForeground(app));
    }

    // objects, email and apk intents, camera check
    @Test
    public void objectsIntentsAndCamera() throws Exception {
        String f = app.getCacheDir() + "/obj.bin";
        // The non-ASCII text checks that the object comes back unchanged; a missing file gives
        // null instead of throwing.
        assertTrue(AppMgr.saveObject("你好", f));
        assertEquals("你好", AppMgr.readObject(f));
        assertNull(AppMgr.readObject(f + ".no"));
        AppMgr.EmailInfo mail = new AppMgr.EmailInfo();
        mail.reciver = new String[]{"a@b.c"};
        AppMgr.sendEmail(app, mail);
        Intent sent = shadowOf(app).getNextStartedActivity();
        // Action and first recipient are joined so that one assertion checks both.
        assertEquals(Intent.ACTION_SEND + "a@b.c", sent.getAction() + sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File apk = new File(app.getCacheDir(), "x.apk");
        // A single byte is written so that the file exists; installApk on a path that does not
        // exist starts nothing.
        try (FileOutputStream out = new FileOutputStream(apk)) { out.write(1); }
        AppMgr.installApk(app, apk.getPath());
        Intent in = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + apk + "application/vnd.android.package-archive",
                in.getAction() + in.getData().getPath() + in.getType());
        AppMgr.installApk(app, apk.getPath() + ".no");
        assertNull(shadowOf(app).getNextStartedActivity());
        AppMgr.uninstallApk(app, "com.x");
        assertEquals("package:com.x", shadowOf(app).getNextStartedActivity().getDataString());
        // Nothing in the test package manager handles image capture yet; the filter added next
        // carries CATEGORY_DEFAULT, as implicit intent matching requires.
        assertFalse(AppMgr.hasCamera(app));
        ComponentName cam = new ComponentName("com.cam", "com.cam.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cam, filter);
        assertTrue(AppMgr.hasCamera(app));
    }

    // get/post/put/delete against the backend; unknown path -> 404
    @Test
    public void httpVerbsAgainstBackend() throws Exception {
        // startBackend also switches CfgMgr to the server's host, so the relative paths below
        // reach it.
        BackendServer server = startBackend();
        try {
            RequestParams tok = new RequestParams("token", "tok-alice");
            Rec get = new Rec(), post = new Rec(), put = new Rec(), del = new Rec();
            MyHttpUtils.get(app, "/bocm/index.php?act=checkmsg&op=newmsgnum", "", tok, get);
            MyHttpUtils.post(app, "/bocm/index.php?act=feedback&op=add_member_response", "",
                    new RequestParams("token", "tok-alice", "response", "很好"), post);
            MyHttpUtils.put(app, "/none", "", tok, put);
            MyHttpUtils.delete(app, "/none", "", tok, del);
            // All four requests run concurrently, and each must report before the 15 second limit.
            assertTrue(waitFor(() -> get.status > 0 && post.status > 0 && put.status > 0 && del.status > 0, 15000));
            assertEquals("2", get.body);
            assertEquals("1", new JSONObject(post.body).getString("result"));
            // The server keeps the posted responses, which shows the text survived the form
            // encoding intact.
            assertEquals(Arrays.asList("很好"), server.feedbacks());
            // Neither path exists on the server, so both reach onFailure with 404.
            assertTrue(put.status == 404 && del.status == 404);
        } finally {
            server.stop();
        }
    }

    // cancel(context) stops a request still waiting for its answer
    @Test
    public void cancelStopsRunningRequest() throws Exception {
        AtomicReference<Socket> conn = new AtomicReference<>();
        // Backlog 1 on loopback and port 0 for a free port; nothing is ever written to the
        // accepted socket, so the request waits for an answer that never comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { try { conn.set(silent.accept()); } catch (IOException ignored) { } }).start();
            CfgMgr.setServer("http:", "127.0.0.1:" + silent.getLocalPort());
            Rec rec = new Rec();
            MyHttpUtils.get(app, "/slow", "", null, rec);
            // Cancelling only once the connection exists makes it hit a request that is already
            // running.
            assertTrue(waitFor(() -> conn.get() != null, 3000));
            MyHttpUtils.cancel(app);
            assertTrue(waitFor(() -> rec.cancelled, 3000));
            // Once cancelled, no status may come in, even after another 300 ms of looper pumping.
            assertFalse(waitFor(() -> rec.status != -1, 300));
        } finally {
            // The accepted socket is closed here; the listening socket is closed by
            // try-with-resources.
            if (conn.get() != null) conn.get().close();
        }
    }

    // local address is a non-loopback IPv4 of this machine, or null
    @Test
    public void localIpv4Address() throws Exception {
        // The expected set is every non-loopback IPv4 address on this machine's interfaces.
        Set<String> v4 = new HashSet<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (a instanceof Inet4Address && !a.isLoopbackAddress()) v4.add(a.getHostAddress());
        String ip = GetIpAddress.getLocalIpAddress();
        assertTrue(v4.isEmpty() ? ip == null : v4.contains(ip));
    }
}
