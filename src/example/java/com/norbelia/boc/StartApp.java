/*
 * Boots the app under Robolectric against a local BackendServer, follows the launcher from the
 * splash screen into MainActivity, and prints what each screen shows. The server is started first
 * and named through CfgMgr.setServer, so every URL the app builds with CfgMgr.getServerUrl lands
 * on it. The finally block stops it even when a step throws. Between steps, run() advances
 * main-looper time so that delayed posts and network callbacks can land. Login is simulated by
 * calling the page's syJsb bridge directly, then replaying page start and finish on the WebView
 * client.
 */
package com.norbelia.boc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norbelia.boc.app.CfgMgr;
import com.norbelia.boc.view.MainActivity;
import com.norbelia.boc.view.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;

/**
 * Starts the app as Android would, against the backend replacement on this machine, and prints
 * what each screen shows. Run: mvn -q test -Dtest=StartApp
 * The host's part only: the server, the server setting (as the Set Server Address dialog sets it),
 * the launcher intent, the main looper's time, and the page's login call syJsb.storeToken.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Uses the backend.port system property when it is set, otherwise 0. The address the app
        // actually talks to is always read back through getHost().
        BackendServer server = BackendServer.start(Integer.getInteger("backend.port", 0), "stubs/server/seed.properties");
        try {
            // Saved in shared preferences, which CfgMgr.getInst re-reads on every URL build. It
            // must happen before any activity is created so that the very first page load already
            // targets the local server.
            CfgMgr.setServer("http:", server.getHost());
            System.out.println("backend replacement at http://" + server.getHost());

            Application app = RuntimeEnvironment.getApplication();
            // The launcher intent comes from the manifest. The printed short class name therefore
            // shows the manifest's launcher entry, while the controller below is built for
            // WelcomeActivity explicitly.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
            System.out.println("== " + launch.getComponent().getShortClassName());
            System.out.println("page: " + shadowOf((WebView) welcome.findViewById(R.id.welcomewebView)).getLastLoadedUrl());
            // Gives the splash 3000 ms of looper time, so its delayed work has run before its
            // image visibility and its started activity are read.
            run(3000);
            System.out.println("splash image shown: " + (welcome.findViewById(R.id.splash_top).getVisibility() == View.VISIBLE));

            // Robolectric records the splash's startActivity instead of launching it. The recorded
            // intent is used to build MainActivity by hand with the same extras.
            Intent next = shadowOf(welcome).getNextStartedActivity();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            System.out.println("== " + next.getComponent().getShortClassName() + " (splash finished: " + welcome.isFinishing() + ")");
            WebView webView = main.findViewById(R.id.mywebView);
            // the login page tells the app the member's token
            ((com.norbelia.boc.view.WebAppInterface) shadowOf(webView).getJavascriptInterface("syJsb"))
                    .storeToken("tok-alice", "1001");
            // Robolectric's WebView loads nothing, so the client callbacks are invoked by hand, in
            // the order a real load would deliver them.
            shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
            run(2500);
            show(main, webView);
        } finally {
            server.stop();
        }
    }

    /**
     * Advances the main looper in 100 ms steps. After each step it sleeps 20 ms of real time so
     * background threads, such as HTTP calls to the local server, can post their results before
     * the next step. Lengths round up: run(3000) takes 30 steps, and run(2550) takes 26 steps,
     * which is 2600 ms.
     */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Reads state straight off the views: the title bar and its text, the highlighted tab, the two
     * dots, any dialog still up, and the latest toast.
     */
    private static void show(MainActivity main, WebView webView) {
        System.out.println("page: " + webView.getUrl());
        View titleBar = main.findViewById(R.id.id_titlebar);
        System.out.println("title bar: " + (titleBar.getVisibility() == View.VISIBLE
                ? "shown, \"" + ((TextView) main.findViewById(R.id.sy_top_title)).getText() + "\"" : "hidden"));
        int[] labels = {R.id.id_lbl1, R.id.id_lbl2, R.id.id_lbl3, R.id.id_lbl4};
        for (int id : labels) {
            TextView label = main.findViewById(id);
            // A tab counts as highlighted when its text color equals #f31e37. If several labels
            // match, each one is printed.
            if (label.getCurrentTextColor() == Color.parseColor("#f31e37")) {
                System.out.println("highlighted tab: " + label.getText());
            }
        }
        System.out.println("cart red dot: " + (main.findViewById(R.id.id_car_pot).getVisibility() == View.VISIBLE));
        System.out.println("member red dot: " + (main.findViewById(R.id.id_mem_pot).getVisibility() == View.VISIBLE));
        // getShownDialogs also returns dialogs that were already dismissed, so isShowing keeps
        // only those still on screen.
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                ShadowAlertDialog s = shadowOf((AlertDialog) d);
                System.out.println("dialog: " + s.getTitle() + " / " + s.getMessage());
            }
        }
        // The latest toast is null when no toast appeared during the run, and then nothing is
        // printed.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
