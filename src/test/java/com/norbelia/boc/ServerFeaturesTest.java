/*
 * Robolectric tests that run MainActivity and related screens against a local BackendServer,
 * started per test by TestSupport.startBackend. They check what the user sees (loaded URLs, dots,
 * dialogs, toasts, started intents) and what the server recorded. Activities are built through
 * main(), which records their controllers so that down() can tear them down before stopping the
 * server. Background work is awaited by polling with TestSupport.waitFor for up to 15 s, while
 * ready main-looper posts are flushed with idle().
 */
package com.norbelia.boc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.norbelia.boc.app.AppMgr;
import com.norbelia.boc.app.CfgMgr;
import com.norbelia.boc.app.PushDownloadTest;
import com.norbelia.boc.util.MyPrefUtils;
import com.norbelia.boc.view.BrowserActivity;
import com.norbelia.boc.view.MainActivity;
import com.norbelia.boc.view.MemberResponseActivity;
import com.norbelia.boc.view.WebAppInterface;
import com.umeng.message.PushAgent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ServerFeaturesTest {
    /**
     * View ids of the cart and member dots, the two indicators that shown() checks most often.
     */
    private static final int CAR = R.id.id_car_pot, MEM = R.id.id_mem_pot;
    private BackendServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void up() throws IOException {
        server = TestSupport.startBackend();
    }

    @After
    public void down() {
        // Each activity is paused, stopped and destroyed while the server is still up. stopServer
        // then copes with a server that a test already stopped.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        stopServer();
    }

    @Test
    public void feedbackMenuOpensFormAndPostsTextToServer() throws Exception {
        // no token -> member home; token -> form; empty text refused; text posted, server's answer toasted
        MainActivity a = main(null, null);
        // Menu item 113 leads to feedback. With no stored token, the app loads the member home
        // page instead of opening the form.
        a.onOptionsItemSelected(new RoboMenuItem(113));
        assertTrue(url(a).startsWith(srv("/bocm/index.php?act=home&op=member_home")));
        // The token goes into the "userinfo" file, which the app reads when the menu is chosen, so
        // no restart is needed.
        user().edit().putString("token", "tok-alice").commit();
        a.onOptionsItemSelected(new RoboMenuItem(113));
        IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MemberResponseActivity.class.getName(), f.intent.getComponent().getClassName());
        MemberResponseActivity m = Robolectric.buildActivity(MemberResponseActivity.class, f.intent).setup().get();
        EditText text = m.findViewById(R.id.responseedittext);
        // Whitespace-only text counts as empty. The form refuses it with a toast and stays open.
        text.setText("  ");
        m.findViewById(R.id.sy_finish).performClick();
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(m.isFinishing());
        // Surrounding spaces are trimmed before posting, so the server receives "很好用".
        text.setText(" 很好用 ");
        m.findViewById(R.id.sy_finish).performClick();
        assertTrue(m.isFinishing());
        // Robolectric does not route results between activities. The form's result code and intent
        // are handed to MainActivity by hand, and MainActivity then posts the text.
        shadowOf(a).receiveResult(f.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertTrue(toast("您的反馈已成功提交！"));
        assertEquals(List.of("很好用"), server.feedbacks());
        // With tok-zed the post fails: the failure toast appears and the server's list still holds
        // one entry.
        user().edit().putString("token", "tok-zed").commit();
        feedback(a);
        assertTrue(toast("提交反馈失败，请重试"));
        assertEquals(List.of("很好用"), server.feedbacks());
    }

    @Test
    public void serverDownGivesNoDotAndFeedbackFailureToast() throws Exception {
        // error path: server stopped -> no dot or notice, no crash, the feedback post toasts the failure
        stopServer();
        MainActivity a = main("tok-alice", null);
        String home = url(a);
        feedback(a);
        assertTrue(toast("提交反馈失败，请重试"));
        assertFalse(shown(a, CAR) || shown(a, MEM));
        assertNull(dialog());
        assertEquals(home, url(a));
    }

    @Test
    public void shareAsksServerThenOpensBoardAndReportsPlatformAnswer() throws Exception {
        // share page -> page's onShare(); elsewhere the board; the picked platform answers by toast
        MainActivity a = main(null, srv("/bocm/index.php?act=index&op=donate_index"));
        a.onOptionsItemSelected(new RoboMenuItem(112));
        assertTrue(TestSupport.waitFor(() -> "javascript:onShare()".equals(url(a)), 15000));
        // After id_btn1 is tapped, the same menu item shows the four-platform board instead.
        a.findViewById(R.id.id_btn1).performClick();
        a.onOptionsItemSelected(new RoboMenuItem(112));
        assertTrue(TestSupport.waitFor(() -> dialog() != null, 15000));
        assertArrayEquals(new CharSequence[] {"微信", "朋友圈", "QQ", "QQ空间"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(0);
        // Picking the first item with no matching app installed reports failure by toast.
        assertTrue(toast("WEIXIN 分享失败啦"));
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Installing the package that shareToQq expects lets the third item send a text intent
        // addressed to it.
        shadowOf(a.getPackageManager()).installPackage(qq);
        jsb(a).share("好物", "http://example.org/g");
        String name = a.getString(R.string.app_name);
        assertEquals(name + "\n好物\nhttp://example.org/g", shareToQq(a));
        assertTrue(toast("QQ 分享成功啦"));
        // With every field empty, share2 falls back to the default slogan and to APP_SHARE_URL
        // with an empty member_id.
        jsb(a).share2("{\"title\":\"\",\"text\":\"\",\"url\":\"\",\"logo\":\"\"}");
        assertEquals(name + "\n来一份乡村的特产，送一份冬天的温暖，帮一户乡亲的困难\n"
                + CfgMgr.APP_SHARE_URL + "&member_id=", shareToQq(a));
    }

    @Test
    public void storeTokenKeepsLoginSetsAliasAndRunsDotChecks() throws Exception {
        // storeToken keeps token and member_id, sets the push alias, runs the dot checks; getAppInfo reports it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
        MainActivity a = main(null, null);
        // The alias is cleared first, so the later assertion proves that storeToken set it.
        PushAgent.getInstance(a).setAlias(null, "token");
        WebAppInterface js = jsb(a);
        js.storeToken("tok-alice", "1001");
        assertEquals("tok-alice", user().getString("token", null));
        assertEquals("1001", user().getString("member_id", null));
        assertEquals("tok-alice", PushAgent.getInstance(a).getAlias("token"));
        // The dot checks run over the network, so the test polls until both dots are visible.
        assertTrue(TestSupport.waitFor(() -> shown(a, CAR) && shown(a, MEM), 15000));
        // Fields are joined with "|", and the stored token is the fifth.
        assertEquals("app|android|a1d|boc|tok-alice|1", js.getAppInfo());
    }

    @Test
    public void storedTokenShowsDotsNoticeAndReportAndCartTellsServer() throws Exception {
        // tok-alice -> dots, new-goods dialog (去看看 opens it), report redirect; cart button clears the count
        MainActivity a = main("tok-alice", null);
        // All four effects come from the seed data for tok-alice and arrive asynchronously, so
        // they are awaited together in one condition.
        assertTrue(TestSupport.waitFor(() -> shown(a, CAR) && shown(a, MEM) && dialog() != null
                && url(a).startsWith(srv("/bocm/index.php?act=report&op=index")), 15000));
        assertEquals("您选择帮扶的贫困户张大爷已经上新了土鸡蛋", shadowOf(dialog()).getMessage().toString());
        // The positive button opens the goods page from the notice, and idle() runs the posted
        // load.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(url(a).startsWith(srv("/bocm/index.php?act=goods&op=goods_detail&goods_id=7")));
        // The cart button hides the cart dot at once and tells the server, whose newmsgnum count
        // for tok-alice then reads "0".
        a.findViewById(R.id.id_btn3).performClick();
        assertFalse(shown(a, CAR));
        assertTrue(TestSupport.waitFor(() -> "0".equals(get("/bocm/index.php?act=checkmsg&op=newmsgnum&token=tok-alice")), 15000));
        // The bridge call carPotUpdate makes the cart dot visible again once the main looper runs.
        jsb(a).carPotUpdate();
        idle();
        assertTrue(shown(a, CAR));
    }

    @Test
    public void zeroCountsShowNoDotNoticeOrRedirect() throws Exception {
        // rule: tok-bob's zero counts and missing notice/report leave everything hidden
        MainActivity a = main("tok-bob", null);
        String home = url(a);
        // A condition that is never true turns waitFor into a fixed 1.5 s wait, giving any
        // background checks time to act before the test asserts that nothing changed.
        TestSupport.waitFor(() -> false, 1500);
        assertFalse(shown(a, CAR) || shown(a, MEM));
        assertNull(dialog());
        assertEquals(home, url(a));
    }

    @Test
    public void uploadFileTakesPhotoCropsAndUploads() throws Exception {
        // chooser -> camera -> multipart upload -> page setImageByUrl; crop first when rateX/rateY > 0; gift photo
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = main(null, null);
        WebAppInterface js = jsb(a);
        // the page's call comes on the WebView's bridge thread
        Thread bridge = new Thread(() -> js.uploadFile("{\"id\":\"img1\",\"uploadType\":\"avatar\",\"token\":\"tok-alice\",\"rateX\":\"4\",\"rateY\":\"0\"}"));
        bridge.start();
        bridge.join();
        idle();
        // The camera result carries null data, because the app reads the photo from the temp.jpg
        // file that camera() writes.
        shadowOf(a).receiveResult(chooseCamera(a), Activity.RESULT_OK, null);
        assertUploaded(a, "img1");
        // No log line may contain the token sent in the upload request.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("tok-alice")));
        // With both rates positive, the photo goes through the system crop intent first (request
        // code 3, aspect 4:3). The test writes that intent's output file before returning the
        // result.
        js.uploadFile("{\"id\":\"img2\",\"rateX\":\"4\",\"rateY\":\"3\"}");
        shadowOf(a).receiveResult(chooseCamera(a), Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(3, crop.requestCode);
        assertEquals(4, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(3, crop.intent.getIntExtra("aspectY", 0));
        jpeg(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        assertUploaded(a, "img2");
        // The gift photo lands in the public 17sy directory, named by a 15-character timestamp,
        // "_", the mobile number and ".jpg".
        js.takePhotoWithMobile("13800138000");
        shadowOf(a).receiveResult(camera(a), Activity.RESULT_OK, null);
        File dir = Environment.getExternalStoragePublicDirectory("17sy");
        String[] gift = dir.list((d, n) -> n.matches("\\d{8}T\\d{6}_13800138000\\.jpg"));
        assertEquals(1, gift.length);
        assertTrue(new File(dir, gift[0]).length() > 0);
    }

    @Test
    @Config(shadows = PushDownloadTest.SystemDownloads.class)
    public void updateCheckOffersVersionDownloadsApkAndInstalls() throws Exception {
        // 2 s after start the server's update is offered; 更新 enqueues the apk; completion opens the installer
        Application app = RuntimeEnvironment.getApplication();
        // The static receiver field is cleared through reflection so that regDownloadReceiver
        // registers again in this test's application.
        Field receiver = AppMgr.class.getDeclaredField("mDownloadReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        ((AppMgr) app).regDownloadReceiver();
        main(null, null);
        // Advances past the update check's 2 s delay before polling for its dialog.
        TestSupport.idleFor(2100);
        assertTrue(TestSupport.waitFor(() -> dialog() != null, 15000));
        assertEquals("发现新版本", shadowOf(dialog()).getTitle().toString());
        assertEquals("1.1\n修复已知问题\n优化启动速度", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(toast("开始下载..."));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertEquals(srv("/apk/boc-1.1.apk"), c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
        long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        // Marks the queued request successful and broadcasts completion, as the system download
        // service would.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent must grant read access to the apk URI, and the manifest must
        // request the install permission.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(self.requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
    }

    /**
     * The token is stored before setup so MainActivity reads it while starting. When a loadUrl is
     * given, it is passed in the ARG_URL extra.
     */
    private MainActivity main(String token, String loadUrl) {
        if (token != null) user().edit().putString("token", token).commit();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (loadUrl != null) i.putExtra(BrowserActivity.ARG_URL, loadUrl);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        started.add(c);
        return c.get();
    }

    /**
     * Skips the form by replaying a RESULT_OK with response "建议" straight to MainActivity, which
     * then posts it.
     */
    private void feedback(MainActivity a) {
        a.onOptionsItemSelected(new RoboMenuItem(113));
        Intent form = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(form, Activity.RESULT_OK, new Intent().putExtra("response", "建议"));
    }

    /**
     * Flushes posts so the board is up, picks the third item, and returns the shared text. The
     * intent must be addressed to that package.
     */
    private String shareToQq(MainActivity a) {
        idle();
        shadowOf(dialog()).clickOnItem(2);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", sent.getPackage());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private Intent chooseCamera(MainActivity a) throws IOException {
        // The upload chooser is a support-library AlertDialog; its list's first row must be 拍照,
        // and it is clicked directly.
        ListView items = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("拍照", items.getAdapter().getItem(0));
        items.performItemClick(null, 0, 0);
        return camera(a);
    }

    /**
     * Checks the camera request (request code 1), then writes a real JPEG to temp.jpg so the app
     * has a file to read.
     */
    private Intent camera(MainActivity a) throws IOException {
        IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, f.intent.getAction());
        assertEquals(1, f.requestCode);
        jpeg(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
        return f.intent;
    }

    private void assertUploaded(MainActivity a, String id) throws InterruptedException {
        // The upload ends in a setImageByUrl call with the id, the full URL and the bare file
        // name. The backreference requires the same 32-hex name in both, for example
        // ('img1','<server>/uploads/<32 hex>.jpg','<32 hex>.jpg').
        Pattern p = Pattern.compile("javascript:setImageByUrl\\('" + id + "','" + Pattern.quote(srv("/uploads/"))
                + "([0-9a-f]{32}\\.jpg)','\\1'\\)");
        assertTrue(TestSupport.waitFor(() -> p.matcher(url(a)).matches(), 15000));
        Matcher m = p.matcher(url(a));
        // The named file must also exist, non-empty, in the server's upload directory.
        assertTrue(m.matches() && new File(server.uploadDir(), m.group(1)).length() > 0);
    }

    private static void jpeg(File f) throws IOException {
        f.getParentFile().mkdirs();
        // Writes a 40x30 black RGB image. ImageIO.write returns false when it has no jpg writer,
        // and the assertion then fails.
        assertTrue(ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f));
    }

    private void stopServer() {
        // Tolerates a null field, so down() after an earlier stop does nothing; nulling it makes
        // any later call skip.
        if (server != null) server.stop();
        server = null;
    }

    private String srv(String path) {
        // Built from CfgMgr, so it follows whatever address TestSupport configured.
        return CfgMgr.getServerUrl() + path;
    }

    private String get(String path) {
        try (InputStream in = new URL(srv(path)).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        } catch (IOException e) {
            // Errors come back as the exception's text, so a waitFor comparing against "0" keeps
            // polling instead of throwing.
            return e.toString();
        }
    }

    private static SharedPreferences user() {
        // The private "userinfo" file, where the app keeps token and member_id.
        return MyPrefUtils.getPrefs(RuntimeEnvironment.getApplication(), "userinfo");
    }

    private static String url(Activity a) {
        // The last loaded URL includes javascript: calls, which is how page callbacks such as
        // onShare() and setImageByUrl are checked. It is the string "null" when nothing has
        // loaded.
        return String.valueOf(shadowOf((WebView) a.findViewById(R.id.mywebView)).getLastLoadedUrl());
    }

    private static WebAppInterface jsb(Activity a) {
        return (WebAppInterface) shadowOf((WebView) a.findViewById(R.id.mywebView)).getJavascriptInterface("syJsb");
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs and dismissed dialogs count as none, so waiting for dialog() != null
        // waits for a real prompt.
        return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : d;
    }

    private static boolean toast(String text) throws InterruptedException {
        // Only the latest toast is compared. A matching toast that was followed by another is
        // missed.
        return TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    private static void idle() {
        // Runs posts that are due now without moving the clock. Delayed posts need
        // TestSupport.idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
