/*
 * Robolectric tests drive the app's splash, QR-scan and payment flows through its activities and
 * the JavaScript bridge object on each WebView, checking what gets loaded, stored in the
 * "userinfo" prefs, started or toasted. Before each test a backend server is started; tearDown
 * stops it, tears down every activity built by open and resets the WeChat API's static paid
 * answer. open builds an activity with a loadUrl extra, jsb calls the bridge the way page script
 * would, and answer plays a whole scan round trip so a test can check what the caller does with
 * the result. payResultParsing checks the Alipay result parser on its own.
 */
package com.norbelia.boc.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norbelia.boc.R;
import com.norbelia.boc.TestSupport;
import com.norbelia.boc.app.CfgMgr;
import com.norbelia.boc.util.MyPrefUtils;
import com.norbelia.boc.util.PayResult;
import com.norbelia.boc.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScanPayTest {
    /**
     * The query keeps a percent-encoded plus, so the scan tests can show the text reaches the page
     * unchanged apart from JSON escaping of the slashes.
     */
    private static final String URL = "http://m.example/p?id=7&q=a%2Bb";
    /**
     * JSON command for the bridge's generic call entry; "callback" names the page function that
     * receives the scan text.
     */
    private static final String SCAN = "{\"method\":\"scanCode\",\"callback\":\"onScan\"}";
    /**
     * Holds each controller built by open, so tearDown can run every activity down to destroy.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        // The paid flag is static, so without this reset a paid answer would carry into later
        // tests.
        WXAPIFactory.setAnswerPaidForTest(false);
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        server.stop();
    }

    /**
     * A null loadUrl is allowed and simply puts a null extra; setup() runs the activity up to
     * resumed before it is returned.
     */
    private <T extends Activity> T open(Class<T> cls, String loadUrl) {
        ActivityController<T> c = Robolectric.buildActivity(cls,
                new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("loadUrl", loadUrl)).setup();
        started.add(c);
        return c.get();
    }

    /**
     * WelcomeActivity keeps its page in a different view id from the other activities.
     */
    private static WebView web(Activity a) {
        return a.findViewById(a instanceof WelcomeActivity ? R.id.welcomewebView : R.id.mywebView);
    }

    /**
     * Gets the object the activity registered on its WebView under "syJsb"; calling its methods
     * directly stands in for page script.
     */
    private static WebAppInterface jsb(Activity a) {
        return (WebAppInterface) shadowOf(web(a)).getJavascriptInterface("syJsb");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A 0 by 0 size asks QRCodeWriter for its smallest matrix; each matrix cell is then drawn as a
     * 4 by 4 block of pixels.
     */
    private static Bitmap qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int s = 4, w = m.getWidth() * s;
        int[] px = new int[w * w];
        // Pixel i maps to cell ((i % w) / s, (i / w) / s); with w = 116, i = 500 gives cell (9,
        // 1). Set cells are opaque black, others opaque white.
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % w / s, i / w / s) ? 0xFF000000 : 0xFFFFFFFF;
        return Bitmap.createBitmap(px, w, w, Bitmap.Config.ARGB_8888);
    }

    /**
     * Checks that the caller asked ScanCodeActivity for a result with the given request code,
     * plays that scanner through a camera capture whose "data" extra holds the picture (or a
     * cancel when picture is null), then hands the scanner's code and intent back to the caller
     * and runs the looper so its reaction is visible.
     */
    private static Activity answer(Activity a, int request, Bitmap picture) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanCodeActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(request, r.requestCode);
        Activity s = Robolectric.buildActivity(ScanCodeActivity.class, r.intent).setup().get();
        Intent camera = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(s).receiveResult(camera, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picture == null ? null : new Intent().putExtra("data", picture));
        assertTrue(s.isFinishing());
        shadowOf(a).receiveResult(r.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle();
        return s;
    }

    // online the splash page loads, its saved HTML is kept, then MainActivity opens with the intent
    @Test
    public void splashOnlineKeepsPageThenOpensMain() {
        WelcomeActivity a = open(WelcomeActivity.class, URL);
        assertEquals(CfgMgr.getServerUrl() + "/bocm/index.php?act=splash&op=splash_boc" + CfgMgr.getExtraParams(),
                shadowOf(web(a)).getLastLoadedUrl());
        // Page script saves the splash HTML; the offline test reads this same prefs key.
        jsb(a).savePage("<b>s</b>");
        assertEquals("<b>s</b>", MyPrefUtils.getPrefs(a, "userinfo").getString("splashHtml", ""));
        // Nothing is started during the first 600 ms; the hand-off to MainActivity comes within
        // the following 2000, passing the original loadUrl on.
        TestSupport.idleFor(600);
        assertNull(shadowOf(a).getNextStartedActivity());
        TestSupport.idleFor(2000);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(URL, main.getStringExtra("loadUrl"));
        assertTrue(a.isFinishing());
    }

    // offline: the kept HTML is shown, or the splash_top image when none is kept
    @Test
    public void splashOfflineShowsKeptPageOrImage() {
        // With no active network the splash treats itself as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WelcomeActivity a = open(WelcomeActivity.class, null);
        assertEquals(View.GONE, web(a).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash_top).getVisibility());
        // commit writes at once, so the second open sees the kept HTML.
        MyPrefUtils.getPrefs(a, "userinfo").edit().putString("splashHtml", "<p>kept</p>").commit();
        a = open(WelcomeActivity.class, null);
        // Kept HTML goes in as data and no URL is loaded.
        assertEquals("<p>kept</p>", shadowOf(web(a)).getLastLoadData().data);
        assertNull(shadowOf(web(a)).getLastLoadedUrl());
    }

    // JS call scanCode -> page callback; JS scanCode(); menu 扫码 -> dialog whose 打开链接 opens the text
    @Test
    public void scanCodeFromPageJsAndMenu() throws Exception {
        Bitmap code = qr(URL);
        BrowserActivity b = open(BrowserActivity.class, null);
        // The bridge posts its work, so the looper is idled before answering; page requests use
        // request code 4.
        jsb(b).call(SCAN);
        idle();
        assertEquals(URL, shadowOf(answer(b, 4, code)).getResultIntent().getStringExtra("result"));
        // The text is passed as a JSON string inside a javascript: URL, with slashes written as
        // \/.
        assertEquals("javascript:onScan(\"http:\\/\\/m.example\\/p?id=7&q=a%2Bb\")", shadowOf(web(b)).getLastLoadedUrl());
        // scanCode() names no callback, so the answer leaves the page URL as it was.
        jsb(b).scanCode();
        String before = shadowOf(web(b)).getLastLoadedUrl();
        answer(b, 4, code);
        assertEquals(before, shadowOf(web(b)).getLastLoadedUrl());

        // Item 115 is the menu scan entry; it asks with request code 5 and shows the text in a
        // dialog instead.
        b.onOptionsItemSelected(new RoboMenuItem(115));
        answer(b, 5, code);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("扫码结果", shadowOf(d).getTitle().toString());
        assertEquals(URL, shadowOf(d).getMessage().toString());
        // Clears the scanner launches queued earlier so the next started activity is the one the
        // button opens.
        shadowOf(b).clearNextStartedActivities();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(b).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        MyPrefUtils.getPrefs(b, "userinfo").edit().putLong("loadTime", System.currentTimeMillis() / 1000).commit();
        BrowserActivity opened = open(BrowserActivity.class, next.getStringExtra("loadUrl"));
        // The opened browser loads the scanned text with the config's extra params appended.
        assertEquals(URL + CfgMgr.getExtraParams(), shadowOf(web(opened)).getLastLoadedUrl());
    }

    // rules: no code -> OK without a text (page gets "", menu toasts 扫码失败); cancelled -> nothing
    @Test
    public void scanWithoutCodeOrCancelled() {
        // Every pixel is 0, so the picture holds no code.
        Bitmap blank = Bitmap.createBitmap(new int[64 * 64], 64, 64, Bitmap.Config.ARGB_8888);
        BrowserActivity b = open(BrowserActivity.class, null);
        jsb(b).call(SCAN);
        idle();
        Activity s = answer(b, 4, blank);
        // A picture without a code still ends in RESULT_OK but with no "result" extra; the page
        // then gets an empty string.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertNull(shadowOf(s).getResultIntent().getStringExtra("result"));
        assertEquals("javascript:onScan(\"\")", shadowOf(web(b)).getLastLoadedUrl());
        b.onOptionsItemSelected(new RoboMenuItem(115));
        answer(b, 5, blank);
        assertEquals("扫码失败", ShadowToast.getTextOfLatestToast());
        b.onOptionsItemSelected(new RoboMenuItem(115));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(answer(b, 5, null)).getResultCode());
        // Still one toast: a cancelled scan shows nothing.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // WeChat missing -> toast; unpaid -> back; paid -> url_success; Alipay's own answer -> 支付失败
    @Test
    public void payByWeChatAndAlipay() throws Exception {
        BrowserActivity b = open(BrowserActivity.class, null);
        String ok = "http://h/paid?o=1";
        // Written with single quotes for readability, then turned into JSON double quotes.
        String pay = ("{'result_code':'SUCCESS','prepay_id':'w','pay_sign':'s','pay_noncestr':'n','pay_timestamp':'1',"
                + "'url_success':'" + ok + "'}").replace('\'', '"');
        // Two history entries give goBack something to step back over.
        shadowOf(web(b)).pushEntryToHistory("http://h/cart");
        shadowOf(web(b)).pushEntryToHistory("http://h/pay");
        // No package named com.tencent.mm is installed yet, so only a toast appears and nothing is
        // started.
        jsb(b).wxPay(pay);
        idle();
        assertEquals("您没有安装微信App！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(b).getNextStartedActivity());
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(b.getPackageManager()).installPackage(wx);
        jsb(b).wxPay(pay);
        Intent entry = shadowOf(b).getNextStartedActivity();
        assertEquals("com.norbelia.boc.wxapi.WXPayEntryActivity", entry.getComponent().getClassName());
        // The entry activity handles the answer and finishes itself straight away.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, entry).setup().get().isFinishing());
        idle();
        // An unpaid answer sends the browser back exactly once.
        assertEquals(1, shadowOf(web(b)).getGoBackInvocations());
        WXAPIFactory.setAnswerPaidForTest(true);
        jsb(b).wxPay(pay);
        Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(b).getNextStartedActivity()).setup();
        idle();
        // A paid answer loads url_success with the extra params appended.
        assertEquals(ok + CfgMgr.getExtraParams(), shadowOf(web(b)).getLastLoadedUrl());

        jsb(b).alipayPay("out_trade_no=\"A1\"&total_fee=\"0.01\"");
        // Alipay answers off the main thread, so the toast is polled for up to 15 seconds.
        assertTrue(TestSupport.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()), 15000));
    }

    // rules: Alipay result parsing (status, result, out_trade_no in key="v" and JSON forms)
    @Test
    public void payResultParsing() {
        // Values sit in {} after each key and are split on ";"; out_trade_no is read from its
        // quoted key="v" pair.
        PayResult r = new PayResult("resultStatus={8000};memo={};result={out_trade_no=\"X\"&success=\"true\"}");
        assertEquals("8000", r.getResultStatus());
        assertEquals("X", r.getOutTradeNo(r.getResult()));
        // Only the outer braces of a value are stripped, leaving nested JSON intact; spaces around
        // the colon are tolerated.
        r = new PayResult("resultStatus={9000};result={{\"resp\":{\"out_trade_no\" : \"N7\"}}};memo={m}");
        assertEquals("9000", r.getResultStatus());
        assertEquals("{\"resp\":{\"out_trade_no\" : \"N7\"}}", r.getResult());
        assertEquals("N7", r.getOutTradeNo(r.getResult()));
        // null input yields empty strings rather than an exception.
        r = new PayResult(null);
        assertEquals("", r.getResultStatus());
        assertEquals("", r.getOutTradeNo(r.getResult()));
    }
}
