package com.pelvotec.Presto.SDK;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelvotec.stubs.VendorServer;

import java.io.File;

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
        System.setProperty("presto.ad.server", server.address());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("presto.ad.server");
    }

    private Dialog show() throws InterruptedException {
        Ad.dialog = null;
        new Ad(activity).start();
        assertTrue(MainLooper.idleUntil(() -> Ad.dialog != null && Ad.dialog.isShowing(), 15000));
        return Ad.dialog;
    }

    @Test
    public void showsCachedAdAndOpensRedirect() throws Exception {
        Dialog dialog = show();
        assertTrue(server.adRequests.get(0).contains("&package_name=" + activity.getPackageName() + "&os=0"));
        assertTrue(new File(activity.getCacheDir(), "presto_demo_ad_1.png").isFile());
        Button close = dialog.findViewById(1);
        ImageView image = (ImageView) ((ViewGroup) close.getParent()).getChildAt(0);
        assertNotNull(image.getDrawable());

        image.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("http://" + server.address()
                + "/ADRedirectController?user_id=presto_demo&adversting_name=spring_event&uuid="));
        close.performClick();
        assertFalse(dialog.isShowing());

        show();
        assertEquals(1, server.downloads.size());
        new Ad(activity).end();
        assertFalse(Ad.dialog.isShowing());
    }

    @Test
    public void refusesFileNameOutsideCacheDir() throws Exception {
        server.userId = "../../escaped";
        show();
        assertTrue(server.downloads.isEmpty());
        assertFalse(new File(activity.getCacheDir().getParentFile().getParentFile(), "escaped_ad_1.png").exists());
    }

    @Test
    public void showsDialogWithoutServer() throws Exception {
        server.stop();
        show();
        assertEquals(0, activity.getCacheDir().list().length);
    }
}
