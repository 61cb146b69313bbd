/*
 * Follows a download started from the browser screen's WebView through the system DownloadManager
 * to the completion broadcast that opens the file, and checks push registration, message and click
 * handling. setUp starts the BackendServer, clears the static download receiver and registers a
 * new one, then sets up a BrowserActivity. The tests reach the screen through its WebView's
 * download listener and through the push handlers. A custom shadow gives the download manager a
 * MIME type to report, because the opening step reads it.
 */
package com.norbelia.boc.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.norbelia.boc.R;
import com.norbelia.boc.TestSupport;
import com.norbelia.boc.util.MyPrefUtils;
import com.norbelia.boc.view.BrowserActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushDownloadTest.SystemDownloads.class)
public class PushDownloadTest {
    /**
     * The stock shadow gives no MIME type for a finished download, so this one reports the type
     * recorded on the request; String.valueOf turns a missing type into the text "null" rather
     * than null.
     */
    @Implements(DownloadManager.class)
    public static class SystemDownloads extends ShadowDownloadManager {
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return String.valueOf(shadowOf(getRequest(id)).getMimeType());
        }
    }

    private final AppMgr app = (AppMgr) RuntimeEnvironment.getApplication();
    private BackendServer server;
    private ActivityController<BrowserActivity> browser;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        // Statics outlive each test's application, so the receiver field is reset before this
        // test's application registers its own.
        ReflectionHelpers.setStaticField(AppMgr.class, "mDownloadReceiver", null);
        app.regDownloadReceiver();
        browser = Robolectric.buildActivity(BrowserActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The screen is taken through pause and stop before destroy, as a device would do, and the
        // server is stopped afterwards.
        browser.pause().stop().destroy();
        server.stop();
    }

    /**
     * Drives the download listener as the WebView would, with user agent, disposition, MIME type
     * and a length of 10, then returns the newest enqueued request, the one at index count - 1.
     */
    private ShadowRequest download(String url) {
        shadowOf(browser.get().<WebView>findViewById(R.id.mywebView)).getDownloadListener()
                .onDownloadStart(url, "UA/1", "attachment; filename=a.pdf", "application/pdf", 10);
        ShadowDownloadManager dm = shadowOf(app.getSystemService(DownloadManager.class));
        return shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    private Intent complete(long id) {
        // Earlier starts are cleared so a null result means this broadcast opened nothing.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The broadcast is delivered only when the main looper runs.
        shadowOf(app.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    // a download link enqueues a request with cookie and User-Agent; on completion the file opens
    @Test
    public void downloadEnqueuedThenOpened() {
        // The cookie is set for the same URL so the enqueued request can carry it in its headers.
        CookieManager.getInstance().setCookie("http://h/a.pdf", "sid=abc");
        ShadowRequest r = download("http://h/a.pdf");
        assertTrue(r.getRequestHeaders().contains(Pair.create("cookie", "sid=abc")));
        assertTrue(r.getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
        // The toast is posted, so the looper runs before it is read.
        shadowOf(app.getMainLooper()).idle();
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent open = complete(r.getId());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertNotNull(open.getData());
    }

    // rules: a foreign id, a failed download and a repeated completion open nothing
    @Test
    public void downloadCompletionIgnoredWhenNotOurs() {
        // Id 42 was never enqueued here.
        assertNull(complete(42));
        ShadowRequest r = download("http://h/a.pdf");
        r.setStatus(DownloadManager.STATUS_FAILED);
        assertNull(complete(r.getId()));
        // The same id turns successful only after its first completion was handled, and it still
        // opens nothing, so one completion uses up the id whatever its status.
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertNull(complete(r.getId()));
    }

    /** As on a device, ANDROID_ID is there before the app starts. */
    public static class DeviceApp extends AppMgr {
        @Override
        public void onCreate() {
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
            super.onCreate();
        }
    }

    // registration sets the device alias; a message runs the member dot check; a click opens the extras
    @Test
    @Config(application = DeviceApp.class)
    public void pushAliasMessageAndClick() throws Exception {
        PushAgent push = PushAgent.getInstance(app);
        // The alias under type "did" is the ANDROID_ID set in DeviceApp.onCreate.
        assertEquals("a1d", push.getAlias("did"));
        // A stored token lets the member check triggered by the message run against the server.
        MyPrefUtils.getPrefs(app, "userinfo").edit().putString("token", "tok-alice").commit();
        View dot = browser.get().findViewById(R.id.id_mem_pot);
        assertNotEquals(View.VISIBLE, dot.getVisibility());
        push.getMessageHandler().getNotification(app, new UMessage(Map.of("text", "new")));
        // The dot shows only after the server has answered the check, so the looper is pumped for
        // up to 15 seconds.
        assertTrue(TestSupport.waitFor(() -> dot.getVisibility() == View.VISIBLE, 15000));
        // A click on a message carrying loadUrl opens the browser screen and passes the URL on as
        // an extra.
        push.getNotificationClickHandler().launchApp(app, new UMessage(Map.of("loadUrl", "http://h/news")));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://h/news", open.getStringExtra("loadUrl"));
    }
}
