/*
 * Checks rules kept by smaller pieces: the CfgMgr server setting and URL building, SM4 encryption
 * through SMS4Utils, and HTML5WebView's back handling and page events. Each WebView is built on a
 * freshly set up plain Activity, and Robolectric's WebView shadow counts goBack calls and records
 * loaded URLs. Page events are caught by a Sub registered on the default EventBus, and it is
 * unregistered in a finally block.
 */
package com.norbelia.boc.util;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.view.KeyEvent;
import com.norbelia.boc.app.CfgMgr;
import com.norbelia.boc.model.MsgEvent;
import com.norbelia.boc.view.*;
import java.util.*;
import org.greenrobot.eventbus.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Records each event as its message number and p1, joined by a space.
     */
    public static class Sub {
        final List<String> got = new ArrayList<>();
        @Subscribe public void on(MsgEvent.Event e) { got.add(e.message + " " + e.p1); }
    }

    private static HTML5WebView webView() {
        return new HTML5WebView(Robolectric.buildActivity(Activity.class).setup().get(), null);
    }

    // Rule: server setting re-read from prefs; URLs and extra params
    @Test
    public void serverSettingAndExtraParams() {
        // Before any setServer call, the current host equals the default.
        assertEquals(CfgMgr.getInst().DEFAULT_SERVER_HOST, CfgMgr.getInst().SERVER_HOST);
        CfgMgr.setServer("https:", "ex.org:8443");
        // A value written straight into the field does not stick, because reading the host again
        // goes back to the stored setting.
        CfgMgr.getInst().SERVER_HOST = "stale";
        assertEquals("ex.org:8443", CfgMgr.getInst().SERVER_HOST);
        assertEquals("https://ex.org:8443", CfgMgr.getServerUrl());
        assertEquals("https://ex.org:8443/a?b=1", CfgMgr.getAbsoluteUrl("/a?b=1"));
        // The extra params start with "&", so they attach to a URL that already has a query.
        assertEquals("&from=app&platform=android&channel=boc&version=1", CfgMgr.getExtraParams());
    }

    // Rule: SM4 round trip; another key does not give the text back
    @Test
    public void sm4RoundTripAndWrongKey() {
        String text = "你好 world!";
        // A 16 byte key, with mixed Chinese and ASCII text, so multi-byte characters must also
        // come back.
        byte[] enc = SMS4Utils.encodeSMS4(text, "2016112220161122".getBytes());
        assertEquals(text, SMS4Utils.decodeSMS4toString(enc, "2016112220161122".getBytes()));
        assertFalse(Arrays.equals(text.getBytes(), enc));
        // The output is whole 16 byte blocks, never empty.
        assertTrue(enc.length > 0 && enc.length % 16 == 0);
        assertNotEquals(text, SMS4Utils.decodeSMS4toString(enc, "0123456789abcdef".getBytes()));
    }

    // Rule: back URL first; back key steps back only when enabled and possible
    @Test
    public void webViewBackRules() {
        HTML5WebView wv = webView();
        var sw = shadowOf(wv);
        KeyEvent back = new KeyEvent(ACTION_DOWN, KEYCODE_BACK);
        sw.setCanGoBack(true);
        // Back is possible and no back URL is set, so customGoBack calls goBack; the key press
        // that follows is ignored while the back key is disabled, which leaves 1.
        wv.customGoBack();
        wv.onKeyDown(KEYCODE_BACK, back);
        assertEquals(1, sw.getGoBackInvocations());
        wv.setBackUrl("http://h/back");
        // With a back URL set, customGoBack loads that URL instead of going back.
        wv.customGoBack();
        assertEquals("http://h/back", sw.getLastLoadedUrl());
        wv.setBackKeyEnabled(true);
        // With the key enabled and back possible, the press is handled and makes the second
        // goBack; the press after canGoBack turns false adds none, so the total stays 2.
        assertTrue(wv.onKeyDown(KEYCODE_BACK, back));
        sw.setCanGoBack(false);
        wv.onKeyDown(KEYCODE_BACK, back);
        assertEquals(2, sw.getGoBackInvocations());
    }

    // Rule: the WebViewClient posts page events 7/8/9 on the EventBus
    @Test
    public void webViewPostsPageEvents() {
        HTML5WebView wv = webView();
        // The client the view installed itself, called directly as WebView would call it.
        var client = shadowOf(wv).getWebViewClient();
        Sub sub = new Sub();
        EventBus.getDefault().register(sub);
        try {
            client.onPageStarted(wv, "http://h/a", null);
            client.onPageFinished(wv, "http://h/a");
            client.onReceivedError(wv, -2, "lookup", "http://h/b");
        } finally {
            EventBus.getDefault().unregister(sub);
        }
        // Start, finish and error arrive as messages 7, 8 and 9, each carrying its URL; the error
        // carries the failing URL, not the page's.
        assertEquals(Arrays.asList("7 http://h/a", "8 http://h/a", "9 http://h/b"), sub.got);
    }
}
