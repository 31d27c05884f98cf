/*
 * Tests Ad against a local VendorServer, whose host:port reaches Ad through the presto.ad.server
 * system property set in setUp and cleared in tearDown. Each test drives an ad through runAd or
 * show. It then checks three things: the static Ad.dialog, the request, download and redirect
 * lists the server records, and the files left in the activity's cache dir. A new server and
 * activity per test keep those records and the cache empty at the start.
 */
package com.pelvotec.Presto.SDK;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelvotec.stubs.VendorServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

    private VendorServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new VendorServer();
        // The property must be set before any Ad is created in the test, so every test starts from
        // here.
        System.setProperty("presto.ad.server", server.address());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("presto.ad.server");
    }

    /** Starts an ad and waits until its task has finished on the serial executor and posted its result. */
    private void runAd() throws InterruptedException {
        // Ad.dialog is static and outlives a run, so it is cleared first; a null after runAd then
        // means this run showed nothing.
        Ad.dialog = null;
        new Ad(activity).start();
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs one task at a time in submission order, so the countdown runs
        // only after any task queued before it, including the ad's, has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(15, TimeUnit.SECONDS));
        // The task's result is posted to the main looper; idling it runs that step, which is what
        // shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog show() throws InterruptedException {
        runAd();
        assertTrue(Ad.dialog != null && Ad.dialog.isShowing());
        return Ad.dialog;
    }

    @Test
    public void showsCachedAdAndOpensRedirect() throws Exception {
        Dialog dialog = show();
        assertTrue(server.adRequests.get(0).contains("&package_name=" + activity.getPackageName() + "&os=0"));
        // The cached name comes from the server's user_id presto_demo and img_version 1.
        assertTrue(new File(activity.getCacheDir(), "presto_demo_ad_1.png").isFile());
        // The close button has id 1, and the ad image is the first child of its parent; both
        // lookups rely on that layout.
        Button close = dialog.findViewById(1);
        ImageView image = (ImageView) ((ViewGroup) close.getParent()).getChildAt(0);
        assertNotNull(image.getDrawable());

        image.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The redirect URL carries the served user_id and adversting_name, spelled as the server
        // sends it, and then a uuid.
        assertTrue(intent.getDataString().startsWith("http://" + server.address()
                + "/ADRedirectController?user_id=presto_demo&adversting_name=spring_event&uuid="));
        close.performClick();
        assertFalse(dialog.isShowing());

        show();
        // The second show still counts one download, so the image with the same img_version came
        // from the cache.
        assertEquals(1, server.downloads.size());
        // A new Ad instance's end closes the shared static dialog, not only one it created itself.
        new Ad(activity).end();
        assertFalse(Ad.dialog.isShowing());
    }

    @Test
    public void refusesFileNameOutsideCacheDir() throws Exception {
        // A user_id with ".." segments must lead to no download, no dialog and no file two levels
        // above the cache dir.
        server.userId = "../../escaped";
        runAd();
        assertNull(Ad.dialog);
        assertTrue(server.downloads.isEmpty());
        assertFalse(new File(activity.getCacheDir().getParentFile().getParentFile(), "escaped_ad_1.png").exists());
    }

    @Test
    public void showsNoDialogWithoutServer() throws Exception {
        // With the server stopped, the request fails; the run must show nothing and leave the
        // cache dir empty.
        server.stop();
        runAd();
        assertNull(Ad.dialog);
        assertEquals(0, activity.getCacheDir().list().length);
    }

    @Test
    public void keepsNoImageCutOffMidway() throws Exception {
        // The server declares the full length but sends only half; the broken file must not stay
        // in the cache.
        server.cutImage = true;
        runAd();
        assertNull(Ad.dialog);
        assertEquals(0, activity.getCacheDir().list().length);

        server.cutImage = false;
        show();
        // Two downloads: the cut one and the full one, since nothing from the first run was kept.
        assertEquals(2, server.downloads.size());
    }
}
