/*
 * Runs the calls a game app makes to the SDK, in order, and prints what it sees instead of
 * asserting. Two system properties point the ad and crash code at a local VendorServer. Presto is
 * initialised and the test waits for the engine. The lookups, relogin and alert call follow. A
 * crashing thread exercises CrashLogging, and an ad is shown, tapped and closed. StopScan comes
 * last, since it ends the process.
 */
package com.pelvotec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvotec.Presto.SDK.Ad;
import com.pelvotec.Presto.SDK.CrashLogging;
import com.pelvotec.Presto.SDK.MainLooper;
import com.pelvotec.Presto.SDK.Presto;
import com.pelvotec.Presto.SDK.ThreadReLogin;
import com.pelvotec.stubs.VendorServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** A short example game: does the game app's part with the SDK, under Robolectric. Start it with ./run-example. */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    @Test
    public void play() throws Exception {
        // Robolectric's log output goes to stdout, so the SDK's log lines appear among the prints.
        ShadowLog.stream = System.out;
        VendorServer server = new VendorServer();
        System.setProperty("presto.ad.server", server.address());
        System.setProperty("presto.crash.url", "http://" + server.address() + "/Crashlytics");
        System.out.println("vendor server stand-in at " + server.address());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installed before CrashLogging is built, so the crash below is handed on to this handler
        // and printed.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> System.out.println("runtime's handler got: " + e));

        Presto.getInstance().Presto_Init(activity);
        // The result is ignored; if the engine is not up within 10 seconds, the run goes on and
        // prints the value it finds.
        MainLooper.idleUntil(() -> Presto.getEngine() == 1, 10000);
        System.out.println("getEngine() = " + Presto.getEngine());
        System.out.println("getEmul() = " + Presto.getEmul());
        System.out.println("getS(engine_name) = " + Presto.getS("engine_name"));
        System.out.println("getNS(scan_interval) = " + Presto.getNS("scan_interval"));
        System.out.println("getS(missing) = \"" + Presto.getS("missing") + "\", getNS(missing) = " + Presto.getNS("missing"));
        // trim drops any leading or trailing whitespace or line break from the session data in the
        // printed line.
        System.out.println("getsData() = " + Presto.getsData().trim());
        new ThreadReLogin(activity, 0).execute().get();
        Presto.AlertDetectResult(1);

        new CrashLogging(activity);
        Thread crashing = new Thread(() -> { throw new IllegalStateException("example crash"); });
        crashing.start();
        crashing.join();
        JSONObject report = new JSONObject(server.crashReports.get(0));
        // The screenshot field is long, so only its length is printed and the rest of the report
        // is shown in full.
        System.out.println("crash server received a screenshot of " + report.remove("Screenshot").toString().length() + " chars and " + report);

        Ad ad = new Ad(activity);
        ad.start();
        // The latest shown dialog is taken from ShadowDialog, not from Ad's static field.
        MainLooper.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("ad server received: " + server.adRequests);
        System.out.println("cached ad image: " + String.join(", ", activity.getCacheDir().list()));
        // As in AdTest, the close button has id 1 and the ad image is the first child of the same
        // parent.
        Button close = dialog.findViewById(1);
        ((ViewGroup) close.getParent()).getChildAt(0).performClick();
        System.out.println("tap on the ad started: " + shadowOf(activity).getNextStartedActivity().getDataString());
        close.performClick();
        System.out.println("dialog shows after X: " + dialog.isShowing());
        ad.end();

        System.out.println("StopScan");
        // StopScan calls System.exit with status 0, so nothing after it would run.
        Presto.getInstance().StopScan();
    }
}
