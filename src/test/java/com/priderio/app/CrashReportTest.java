/*
 * Checks crash reporting end to end. The default uncaught-exception handler writes a JSON report
 * under files/crash-reports and then passes the throwable on to the handler it replaced. The next
 * activity start uploads saved reports oldest first and deletes each one the server accepts. The
 * server's crashReportsAccepted count decides how many posts succeed, which lets each test choose
 * where uploading stops.
 */
package com.priderio.app;

import static org.junit.Assert.*;

import android.content.Context;

import app.crashreport.CrashReporter2;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CrashReportTest extends PhoneTest {
    private static File reports() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash-reports");
    }

    /**
     * Writes a report whose msg is its own file name and sets its modification time, which the app
     * uses to order reports by age.
     */
    private static void report(String name, long modified) throws Exception {
        File file = new File(reports(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"msg\":\"" + name + "\"}").getBytes("UTF-8"));
        file.setLastModified(modified);
    }

    @Test
    public void aCrashIsSavedPassedOnAndPostedAtTheNextStart() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // This handler is set before the activity is created, so the app's handler wraps it. The
        // list records what gets forwarded.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        // With zero posts accepted, the saved report is still on disk after the first start.
        server.crashReportsAccepted = 0;
        Robolectric.buildActivity(MainActivity.class).create();
        IllegalStateException crash = new IllegalStateException("boom");
        // The crash is handed straight to the installed handler on a thread named game-loop, and
        // the report stores that name as thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("game-loop"), crash);
        assertEquals(Collections.singletonList(crash), passedOn);
        File[] saved = reports().listFiles();
        assertEquals(1, saved.length);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
        assertEquals("crash", json.getString("kind"));
        assertEquals("java.lang.IllegalStateException: boom", json.getString("msg"));
        assertEquals("game-loop", json.getString("thread"));

        server.crashReportsAccepted = 1;
        // A second start with one accepted post uploads the JSON unchanged and removes its file.
        Robolectric.buildActivity(MainActivity.class).create();
        waitFor(() -> reports().list().length == 0);
        assertEquals(1, server.crashReports.size());
        assertEquals(json.toString(), server.crashReports.get(0));
    }

    @Test
    public void atMostTenReportsAreKeptDroppingTheOldest() throws Exception {
        // Twelve reports with times from 1000 to 12000 ms. The number in each name falls as the
        // time rises, so r99 (i=1) is the oldest and r88 the newest. One more save leaves ten,
        // dropping r99, r98 and r97, the three oldest. The order is therefore by time, not by
        // name.
        for (int i = 1; i <= 12; i++) {
            report("r" + (100 - i) + ".json", i * 1000L);
        }
        CrashReporter2.saveCrashReport(RuntimeEnvironment.getApplication(), "crash", "m", "t", Collections.emptyMap());
        List<String> left = Arrays.asList(reports().list());
        assertEquals(10, left.size());
        assertFalse(left.contains("r99.json") || left.contains("r98.json") || left.contains("r97.json"));
        assertTrue(left.contains("r96.json"));
    }

    @Test
    public void uploadGoesOldestFirstAndStopsAtTheFirstRefusedReport() throws Exception {
        // By name the files sort a, b, c, but by time they run c, a, b. An upload of c first
        // therefore proves that time order is used.
        report("c.json", 1000);
        report("a.json", 2000);
        report("b.json", 3000);
        server.crashReportsAccepted = 1;
        Robolectric.buildActivity(MainActivity.class).create();
        // The first post (c) is accepted and the second (a) is refused. The pause gives any third
        // post time to arrive, yet the count stays at two.
        waitFor(() -> server.requests.stream().filter("POST /api/app-crash"::equals).count() == 2);
        Thread.sleep(300);
        assertEquals(2, server.requests.stream().filter("POST /api/app-crash"::equals).count());
        assertEquals(Collections.singletonList("{\"msg\":\"c.json\"}"), server.crashReports);
        List<String> left = Arrays.asList(reports().list());
        Collections.sort(left);
        assertEquals(Arrays.asList("a.json", "b.json"), left);
    }
}
