/*
 * Tests the static Presto API against a fresh app for each test. Because Presto keeps its data
 * path and context in static fields, newApp clears both through reflection before building a new
 * activity. The tests cover several paths: init copying the engine files and reaching engine state
 * 1, a scan and the value lookups bringing back a deleted engine file, relogin filling the session
 * data, the alert call printing its result, and StopScan resetting the engine before it exits the
 * process.
 */
package com.pelvotec.Presto.SDK;

import static org.junit.Assert.*;

import android.app.Activity;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PrestoTest {

    /**
     * The four files init must copy byte for byte from stubs/assets into the data dir.
     */
    private static final String[] ENGINE_FILES = {"ATG_E.sec", "libData.so", "ATG_E_x86.sec", "ATG_E_x64.sec"};

    private Activity activity;
    private File dataDir;

    @Before
    public void newApp() throws Exception {
        // Each test gets a new data dir: forget the one the SDK's statics hold from the last test.
        for (String name : new String[] {"EGdataPath", "mContext"}) {
            // Both fields are private statics with no reset method, so they are nulled through
            // reflection.
            Field field = Presto.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The parent of the files dir is the app's data dir, where the engine files are expected.
        dataDir = activity.getFilesDir().getParentFile();
    }

    @Test
    public void initCopiesEngineFilesAndScans() throws Exception {
        Presto.getInstance().Presto_Init(activity);

        // Init finishes in the background; the main looper is pumped for up to 10 seconds until
        // the engine reports 1.
        assertTrue(MainLooper.idleUntil(() -> Presto.getEngine() == 1, 10000));
        assertTrue(ShadowLog.getLogsForTag("Presto").stream().anyMatch(l -> l.msg.equals("SDK_Ver = 20200218_01")));
        for (String name : ENGINE_FILES)
            assertArrayEquals(name, Files.readAllBytes(new File("stubs/assets", name).toPath()),
                    Files.readAllBytes(new File(dataDir, name).toPath()));
    }

    @Test
    public void scanRestoresEngineFilesWhenEngineAnswersStar() throws Exception {
        Presto.setInstance(activity);
        // setInstance alone does not create the engine file at the path Utils.getCPUABI gives.
        assertFalse(new File(Utils.getCPUABI(activity)).exists());

        assertEquals("", new ThreadScan(activity, 1).execute().get());
        assertTrue(new File(Utils.getCPUABI(activity)).exists());
        assertEquals(1, Presto.getEngine());
    }

    @Test
    public void protectedValuesRestoreDeletedEngineFile() {
        Presto.setInstance(activity);
        File engine = new File(Utils.getCPUABI(activity));

        assertEquals("ATG_E", Presto.getS("engine_name"));
        // The engine file is deleted between two lookups; the numeric lookup that follows must
        // recreate it.
        assertTrue(engine.delete());
        assertEquals(30, Presto.getNS("scan_interval"));
        assertTrue(engine.exists());
        // Unknown names give "" for strings and -1 for numbers.
        assertEquals("", Presto.getS("no_such_name"));
        assertEquals(-1, Presto.getNS("no_such_name"));
    }

    @Test
    public void reLoginHandsSessionDataBack() throws Exception {
        Presto.setInstance(activity);
        // Empty session data beforehand means that non-empty data afterwards was written by the
        // relogin.
        Presto.setsData("");
        new ThreadReLogin(activity, 0).execute().get();

        // The private field is read directly so the getter can be compared against the stored
        // value.
        Field sData = Presto.class.getDeclaredField("sData");
        sData.setAccessible(true);
        String data = (String) sData.get(null);
        assertFalse(data.isEmpty());
        assertEquals(data, Presto.getsData());
        // Decoded as euc-kr, the session data must not contain the package name in plain text.
        assertFalse(new String(Base64.decode(data, Base64.DEFAULT), "euc-kr").contains(activity.getPackageName()));
    }

    @Test
    public void deviceChecksReachEngine() throws Exception {
        Presto.setInstance(activity);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // AlertDetectResult prints to stdout, so stdout is captured with autoflush for the
        // assertion below.
        System.setOut(new PrintStream(printed, true));
        try {
            Presto.AlertDetectResult(1);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("AlertDetect result = 1"));
        assertEquals(0, Presto.getEmul());
    }

    @Test
    @SuppressWarnings("removal")
    public void stopScanStopsEngineThenExits() throws Exception {
        Presto.setInstance(activity);
        new ThreadScan(activity, 1).execute().get();
        assertEquals(1, Presto.getEngine());
        SecurityManager before = System.getSecurityManager();
        // Every permission is allowed, but exit throws, carrying the exit status and the engine
        // state at that moment: "engine 0" proves the engine was stopped before exit was called.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                throw new SecurityException("exit " + status + " engine " + Presto.getEngine());
            }
        });
        try {
            Presto.getInstance().StopScan();
            fail("StopScan did not end the process");
        } catch (SecurityException e) {
            assertEquals("exit 0 engine 0", e.getMessage());
        } finally {
            // The earlier security manager is restored even when the assertion fails.
            System.setSecurityManager(before);
        }
        assertFalse(Presto.scanning);
    }
}
