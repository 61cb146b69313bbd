/*
 * Drives the browser screens MainActivity and BrowserActivity end to end under Robolectric. Page
 * loads are simulated through the WebView client, JavaScript calls go through the syJsb bridge
 * object on a separate thread, and menus and dialogs are driven through the popup and alert dialog
 * shadows. Results are read back from the last loaded URL, view visibility, toasts, started
 * intents and the userinfo preferences. Every screen goes through start, which stamps loadTime and
 * records the controller so it is destroyed after the test. The default EventBus is reset before
 * each test so screens from earlier tests no longer receive events.
 */
package com.norbelia.boc.view;

import static android.content.DialogInterface.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import com.norbelia.boc.R;
import com.norbelia.boc.TestSupport;
import com.norbelia.boc.app.CfgMgr;
import com.norbelia.boc.util.MyPrefUtils;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.*;
import java.util.concurrent.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BrowserScreenTest {
    /**
     * Server paths used by the screens; the extra params are added after them, and LOADFAIL is the
     * bundled page shown when a load fails.
     */
    private static final String P = "/bocm/index.php?act=", HOME = P + "index&op=index", LIST = P + "goods&op=support_poor_goods_list",
            CART = P + "cart&op=index&goods_project_type=17", MEMBER = P + "home&op=member_home", DETAIL = P + "goods&op=goods_detail&goods_id=7",
            LOADFAIL = "file:///android_asset/loadfail.html";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void freshBus() throws Exception {
        // The default EventBus is a static singleton; setting it to null makes the next getDefault
        // build a new bus with no subscribers left from earlier tests.
        Field f = EventBus.class.getDeclaredField("defaultInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void destroyAll() {
        for (ActivityController<?> c : started) c.destroy();
    }

    private <T extends BrowserActivity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // loadTime is stamped in seconds before setup, so the resume check sees a page loaded just
        // now.
        userinfo().edit().putLong("loadTime", now()).commit();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        idle();
        return c;
    }

    private MainActivity main() { return start(MainActivity.class, null).get(); }
    /**
     * Lets the tests write JSON with single quotes and no escapes.
     */
    private static String q(String json) { return json.replace('\'', '"'); }
    private static void call(BrowserActivity a, String json) throws Exception { js(() -> bridge(a).call(q(json))); }
    private SharedPreferences userinfo() { return MyPrefUtils.getPrefs(app, "userinfo"); }
    /**
     * Looks up a resource id by "type/name", so the numbered toolbar ids can be built in a loop.
     */
    private int res(String name) { return app.getResources().getIdentifier(name, null, app.getPackageName()); }
    /**
     * Seconds, the unit the screens store in loadTime.
     */
    private static long now() { return System.currentTimeMillis() / 1000; }
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * filterEquals compares action, data, type, component and categories, not extras.
     */
    private static void assertStarted(Activity a, String action, String uri) { assertTrue(new Intent(action, Uri.parse(uri)).filterEquals(shadowOf(a).getNextStartedActivity())); }
    private static String srv(String path) { return CfgMgr.getServerUrl() + path; }
    private static String url(String path) { return srv(path) + CfgMgr.getExtraParams(); }
    private static HTML5WebView web(BrowserActivity a) { return a.findViewById(R.id.mywebView); }
    private static String last(BrowserActivity a) { return shadowOf(web(a)).getLastLoadedUrl(); }
    private static int vis(BrowserActivity a, int id) { return a.findViewById(id).getVisibility(); }
    private static WebAppInterface bridge(BrowserActivity a) { return (WebAppInterface) shadowOf(web(a)).getJavascriptInterface("syJsb"); }

    /**
     * WebView calls bridge methods off the main thread, so the call runs on its own thread; a
     * failure or a 3 second timeout surfaces through get. The looper is pumped afterwards so the
     * UI work the method posted runs.
     */
    private static void js(Runnable call) throws Exception {
        FutureTask<?> task = new FutureTask<>(call, null);
        new Thread(task, "JavaBridge").start();
        task.get(3, TimeUnit.SECONDS);
        idle();
    }

    /**
     * The history entry goes in before the callbacks, so the screen sees the page in its back
     * stack when start and finish fire.
     */
    private static void page(BrowserActivity a, String url) {
        ShadowWebView sw = shadowOf(web(a));
        sw.pushEntryToHistory(url);
        sw.getWebViewClient().onPageStarted(web(a), url, null);
        sw.getWebViewClient().onPageFinished(web(a), url);
        idle();
    }

    private static Menu popup(BrowserActivity a) {
        a.findViewById(R.id.sy_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /**
     * The listener is called with the found item, as a tap on it would do.
     */
    private static void pick(BrowserActivity a, int id) {
        MenuItem item = popup(a).findItem(id);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(item);
        idle();
    }

    /**
     * The message is read after the click, from whatever dialog is latest then, which can be a new
     * confirmation.
     */
    private static CharSequence click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /**
     * For each of the four slots, the lit one must show red text and drawable ap(n+4)_m, and the
     * others gray and apN_m; for n = 2, slot 2 expects ap6_m and the others ap1_m, ap3_m and
     * ap4_m.
     */
    private void assertLit(BrowserActivity a, int n) {
        for (int k = 1; k <= 4; k++) {
            assertEquals(Color.parseColor(k == n ? "#f31e37" : "#333333"), ((TextView) a.findViewById(res("id/id_lbl" + k))).getCurrentTextColor());
            ImageView iv = a.findViewById(res("id/id_iv" + k));
            assertEquals(res("drawable/ap" + (k == n ? k + 4 : k) + "_m"), shadowOf(iv.getDrawable()).getCreatedFromResId());
        }
    }

    // home + extra params; page events: load time, highlight, bars, back; fail page; stale reload
    @Test
    public void mainBrowserFollowsPageEvents() {
        ActivityController<MainActivity> c = start(MainActivity.class, null);
        MainActivity a = c.get();
        assertEquals(srv(HOME) + "&from=app&platform=android&channel=boc&version=1", last(a));
        // loadTime is set to 0, so only the page events below can set it again.
        userinfo().edit().putLong("loadTime", 0).commit();
        page(a, srv(LIST));
        // Allows for the clock moving on by up to two seconds.
        assertTrue(Math.abs(now() - userinfo().getLong("loadTime", 0)) <= 2);
        assertLit(a, 2);
        assertEquals(VISIBLE, vis(a, R.id.id_titlebar));
        page(a, srv(DETAIL));
        // A second detail page gives a history to go back through, which makes the back image
        // visible.
        page(a, srv(DETAIL + "&page=2"));
        assertEquals(VISIBLE, vis(a, R.id.sy_goback_image));
        c.pause().resume();
        // With a fresh loadTime, resuming loads the home page with extra params.
        assertEquals(url(HOME), last(a));
        // 1201 seconds ago; resuming now reloads the current page instead of home.
        userinfo().edit().putLong("loadTime", now() - 1201).commit();
        c.pause().resume();
        assertEquals(url(DETAIL + "&page=2"), last(a));
        page(a, srv(HOME));
        assertLit(a, 1);
        assertEquals(GONE, vis(a, R.id.id_titlebar));
        assertEquals(INVISIBLE, vis(a, R.id.sy_goback_image));
        // Error -2 on a page makes the screen load the bundled fail page.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "dns", srv(DETAIL));
        assertEquals(LOADFAIL, last(a));
    }

    // rule: offline start loads the fail page, toasts
    @Test
    public void offlineStartLoadsFailPage() {
        // No active network counts as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(LOADFAIL, last(main()));
        assertEquals("请先设置网络", ShadowToast.getTextOfLatestToast());
    }

    // extra loadUrl / ACTION_VIEW ?loadUrl= open the decoded page + extra params; from outside only the site's own
    @Test
    public void givenPageOpensDecoded() throws Exception {
        // The page is passed URL-encoded, so a match with url(DETAIL) shows that the screen
        // decoded it.
        String enc = URLEncoder.encode(srv(DETAIL), "UTF-8");
        Intent extra = new Intent(app, MainActivity.class).putExtra("loadUrl", enc);
        assertEquals(url(DETAIL), last(start(MainActivity.class, extra).get()));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-host.example/?loadUrl=" + enc));
        // The manifest routes such a link to WelcomeActivity, and the test hands the same intent
        // straight to MainActivity.
        assertEquals(WelcomeActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        assertEquals(url(DETAIL), last(start(MainActivity.class, view).get()));
        // A URL on another host is ignored and home is loaded.
        Intent other = new Intent(app, MainActivity.class).putExtra("loadUrl", "http://m.example/x");
        assertEquals(url(HOME), last(start(MainActivity.class, other).get()));
    }

    // each button loads its page, is highlighted; cart/member hide dots
    @Test
    public void toolbarButtonsLoadAndHighlight() {
        MainActivity a = main();
        // Both dots are forced visible so each click can be checked for hiding them.
        a.findViewById(R.id.id_car_pot).setVisibility(VISIBLE);
        a.findViewById(R.id.id_mem_pot).setVisibility(VISIBLE);
        String[] path = {LIST, CART, MEMBER, HOME};
        for (int i = 0; i < 4; i++) {
            // i = 0..3 gives buttons 2, 3, 4, 1, matching LIST, CART, MEMBER and HOME; the cart
            // dot is hidden from the cart click on, and the member dot from the member click on.
            int n = (i + 1) % 4 + 1;
            a.findViewById(res("id/id_btn" + n)).performClick();
            assertEquals(url(path[i]), last(a));
            assertLit(a, n);
            assertEquals(i >= 1 ? INVISIBLE : VISIBLE, vis(a, R.id.id_car_pot));
            assertEquals(i >= 2 ? INVISIBLE : VISIBLE, vis(a, R.id.id_mem_pot));
        }
    }

    // back twice in time, or menu 关闭, closes every screen
    @Test
    public void backTwiceOrMenuCloseClosesEveryScreen() throws Exception {
        MainActivity a = main();
        BrowserActivity b = start(BrowserActivity.class, null).get();
        a.onBackPressed();
        idle();
        // The first press only shows the toast and closes nothing.
        assertEquals(a.getString(R.string.abc_press_twice_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing() || b.isFinishing());
        // The condition is never true, so this only waits about 100 ms while pumping the looper,
        // keeping the second press inside the window.
        TestSupport.waitFor(() -> false, 100);
        a.onBackPressed();
        idle();
        assertTrue(a.isFinishing() && b.isFinishing());
        a = main();
        b = start(BrowserActivity.class, null).get();
        // Item 102 is the close entry, and it finishes every screen, even when picked from the
        // second one.
        pick(b, 102);
        assertTrue(a.isFinishing() && b.isFinishing());
    }

    // menu items (sy_menu, options menu, JS showMenuBar) and actions
    @Test
    public void menuItemsAndActions() throws Exception {
        MainActivity a = main();
        Menu m = popup(a);
        String titles = "";
        for (int i = 0; i < m.size(); i++) titles += m.getItem(i).getTitle() + ",";
        // Order and labels of the ten popup items, including the two settings entries.
        assertEquals("切换账号,分享给朋友,用户反馈,关于,关闭,Clear Settings,Set Server Address,在浏览器中打开,安装拍照统计,扫码,", titles);
        Menu options = new RoboMenu(a);
        // The options menu is built with the same number of items as the popup.
        a.onCreateOptionsMenu(options);
        assertEquals(m.size(), options.size());
        js(() -> bridge(a).showMenuBar("true"));
        // showMenuBar builds a new popup and shows it instead of reusing the earlier one.
        assertNotSame(m, ShadowPopupMenu.getLatestPopupMenu().getMenu());
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        // Item 51 clears all of userinfo and loads the logout page.
        pick(a, 51);
        assertTrue(userinfo().getAll().isEmpty());
        assertEquals(url(P + "logout&op=index"), last(a));
        pick(a, 103);
        assertEquals(url(P + "index&op=about"), last(a));
        // Item 111 opens the current page in an outside browser.
        pick(a, 111);
        assertStarted(a, Intent.ACTION_VIEW, last(a));
        // A server is stored first so that item 108 has settings to clear.
        CfgMgr.setServer("http:", "x.example");
        pick(a, 108);
        assertTrue(MyPrefUtils.getPrefs(app).getAll().isEmpty());
    }

    // typed/test/main host saved, confirmed, home reloaded, kept for new screens
    @Test
    public void serverAddressDialog() {
        MainActivity a = main();
        int[] button = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
        String[] host = {"10.0.0.9:81", "test.app-host.example", "www.app-host.example"};
        // The typed host is host[0] each time: positive keeps it, negative picks the test host and
        // neutral the main host, whatever was typed. The confirmation shows the chosen host, and a
        // second positive saves it.
        for (int i = 0; i < 3; i++) {
            pick(a, 107);
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(host[0]);
            assertEquals(host[i], click(button[i]));
            click(BUTTON_POSITIVE);
            assertEquals("http://" + host[i] + HOME + CfgMgr.getExtraParams(), last(a));
            // A screen started afterwards loads its home on the saved host.
            assertEquals(last(a), last(main()));
        }
    }

    // call(json) actions; JS bars, mode, back URL, progress, keypad, toast, dial, browser/QQ
    @Test
    public void jsPageControl() throws Exception {
        MainActivity a = main();
        WebAppInterface js = bridge(a);
        // js rethrows whatever the call throws, so malformed JSON has to be absorbed by call.
        call(a, "{not json");
        call(a, "{'method':'launchWebview','params':{'url':'" + URLEncoder.encode(srv(DETAIL), "UTF-8") + "'}}");
        // launchWebview starts a screen; the test starts it from that intent to see the decoded
        // page it loads.
        assertEquals(url(DETAIL), last(start(BrowserActivity.class, shadowOf(a).getNextStartedActivity()).get()));
        call(a, "{'method':'showTitleBar','params':{'visible':'true'}}");
        assertEquals(VISIBLE, vis(a, R.id.id_titlebar));
        call(a, "{'method':'showToolbar','params':{'visible':'false'}}");
        assertEquals(INVISIBLE, vis(a, R.id.id_tb_main));
        // The JSON route hides the toolbar as INVISIBLE, while the direct method uses GONE.
        js(() -> js.showToolbar("false"));
        assertEquals(GONE, vis(a, R.id.id_tb_main));
        js(() -> js.setToolbar(q("{'mode':'admin_boc'}")));
        // Admin mode shows the title bar and removes the toolbar and button 2; user mode brings
        // both back.
        assertEquals(List.of(VISIBLE, GONE, GONE), List.of(vis(a, R.id.id_titlebar), vis(a, R.id.id_tb_main), vis(a, R.id.id_btn2)));
        js(() -> js.setToolbar(q("{'mode':'user_boc'}")));
        assertEquals(List.of(VISIBLE, VISIBLE), List.of(vis(a, R.id.id_tb_main), vis(a, R.id.id_btn2)));
        js(() -> js.setBackUrl(srv(MEMBER)));
        // The back image uses the URL set from JS.
        a.findViewById(R.id.sy_goback_image).performClick();
        assertEquals(srv(MEMBER), last(a));
        js(() -> js.showProgressDialog(q("{'flag':'true','msg':'正在提交'}")));
        ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(p.isShowing());
        assertEquals("正在提交", shadowOf(p).getMessage().toString());
        js(() -> js.showProgressDialog(q("{'flag':'false'}")));
        assertFalse(p.isShowing());
        js(() -> js.showSoftKeypad("true"));
        assertTrue(shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        js(() -> js.showToast("已保存"));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        js(() -> js.dial("10086"));
        assertStarted(a, Intent.ACTION_DIAL, "tel:10086");
        js(() -> js.launchBrowser("https://m.qq.com/"));
        assertStarted(a, Intent.ACTION_VIEW, "https://m.qq.com/");
        // Unresolved intents now fail to start, so the chat link, which has no handler, brings up
        // the install dialog; checking is switched off again so the install link can start.
        shadowOf(app).checkActivities(true);
        js(() -> js.launchBrowser("mqqwpa://im/chat?uin=10000"));
        assertEquals("未检测到QQ，马上去安装", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(app).checkActivities(false);
        click(BUTTON_POSITIVE);
        assertStarted(a, Intent.ACTION_VIEW, "http://im.qq.com/");
    }

    // rule: what a screen's page, WebView or menu asks acts only in that screen
    @Test
    public void screenEventsActOnlyInOwnScreen() throws Exception {
        MainActivity a = main();
        String home = last(a);
        BrowserActivity b = start(BrowserActivity.class, null).get();
        // Another host, URL-encoded.
        call(b, "{'method':'launchWebview','params':{'url':'http%3A%2F%2Fx.example%2Fa'}}");
        js(() -> bridge(b).launchBrowser("https://m.qq.com/"));
        js(() -> bridge(b).scanCode());
        // The next started activity is the most recent one, so the three starts are checked in
        // reverse order.
        assertEquals(ScanCodeActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertStarted(b, Intent.ACTION_VIEW, "https://m.qq.com/");
        assertEquals(BrowserActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        // Nothing the second screen asked for was started from the first.
        assertNull(shadowOf(a).getNextStartedActivity());
        js(() -> bridge(b).storeToken("tok-lin", "5151"));
        // The token and member id go to the shared userinfo preferences, not to anything held by
        // one screen.
        assertEquals(List.of("tok-lin", "5151"), List.of(userinfo().getString("token", ""), userinfo().getString("member_id", "")));
        shadowOf(web(b)).getWebViewClient().onReceivedError(web(b), -2, "fail", "http://x.example/a");
        idle();
        assertEquals(LOADFAIL, last(b));
        pick(b, 103);
        assertEquals(url(P + "index&op=about"), last(b));
        assertEquals(home, last(a));
        // closeActivity finishes only the screen whose bridge received it.
        call(b, "{'method':'closeActivity'}");
        assertTrue(b.isFinishing());
        assertFalse(a.isFinishing());
    }
}
