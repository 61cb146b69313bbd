package com.norbelia.boc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norbelia.boc.app.CfgMgr;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the tests play of the host: the main looper's time, and the backend replacement on this
 * machine with the app's server setting pointed at it.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper, letting async answers arrive, until the condition holds or time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Advances the main looper's clock, running what falls due. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts the backend replacement on a free local port and points the app's server setting at it. */
    public static BackendServer startBackend() throws IOException {
        BackendServer server = BackendServer.start(0, "stubs/server/seed.properties");
        CfgMgr.setServer("http:", server.getHost());
        return server;
    }
}
