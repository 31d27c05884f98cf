/*
 * Checks the handover order of CrashLogging. The test installs a recording default handler and
 * then constructs CrashLogging. A thread then dies with a nested exception. The report must reach
 * the server at presto.crash.url before the earlier handler receives the same throwable, and it
 * must carry the package name, the top exception and the nested cause.
 */
package com.pelvotec.Presto.SDK;

import static org.junit.Assert.*;

import android.app.Activity;

import com.pelvotec.stubs.VendorServer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggingTest {

    @Test
    public void reportsNestedCauseBeforeCallingPreviousHandler() throws Exception {
        VendorServer server = new VendorServer();
        System.setProperty("presto.crash.url", "http://" + server.address() + "/Crashlytics");
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> previous = new AtomicReference<>();
        // -1 stays only if the earlier handler is never called.
        AtomicInteger sentBeforeHandover = new AtomicInteger(-1);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // This counts the reports received at the moment of handover; 1 proves the report was
            // sent before control came here.
            sentBeforeHandover.set(server.crashReports.size());
            previous.set(e);
        });
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Only the constructor is called, so building the object alone installs the handler.
            new CrashLogging(activity);
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("game crashed", new IllegalArgumentException("bad level"));
            });
            crashing.start();
            // The uncaught handler chain runs on the dying thread, so join returns only after both
            // the report and the handover are done.
            crashing.join();
            assertEquals(1, sentBeforeHandover.get());

            JSONObject report = new JSONObject(server.crashReports.get(0));
            assertEquals(activity.getPackageName(), report.getString("PackageName"));
            assertEquals("java.lang.IllegalStateException: game crashed", report.getString("Exception"));
            // Log holds the full stack trace, including the "Caused by" line of the nested
            // exception.
            assertTrue(report.getString("Log").contains("Caused by: java.lang.IllegalArgumentException: bad level"));
            assertEquals("game crashed", previous.get().getMessage());
        } finally {
            // Restore the earlier handler so later tests in the same JVM are not routed through
            // CrashLogging.
            Thread.setDefaultUncaughtExceptionHandler(original);
            System.clearProperty("presto.crash.url");
            server.stop();
        }
    }
}
