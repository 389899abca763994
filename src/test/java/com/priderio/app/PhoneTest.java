package com.priderio.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stub.GameServer;

/** The phone's part for the tests: the stand-in server, a WebView provider, and the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
    public GameServer server;

    @Before
    public void startServer() throws IOException {
        server = new GameServer(GameServer.DATA);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** Lets the app's threads finish inside this test, so that nothing they post reaches the next. */
    @After
    public void stopServer() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("dbo-") || thread.getName().equals("app-report")) {
                thread.join(10_000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Puts a stand-in server with this data in place of the default one. */
    public void serve(File data) throws IOException {
        server.stop();
        server = new GameServer(data);
    }

    /** Starts MainActivity and waits until the start thread has built the WebView. */
    public MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.webView != null);
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** All text shown in the view tree, one piece per line. */
    public static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Clicks the button of that label in the view tree. */
    public static void click(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            click(((ViewGroup) view).getChildAt(i), label);
        }
    }

    public static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** A copy of the stand-in's data with these game files in place of its own. */
    public static File data(File dir, String... namesAndContents) throws IOException {
        Files.copy(new File(GameServer.DATA, "server.properties").toPath(), new File(dir, "server.properties").toPath());
        Files.copy(new File(GameServer.DATA, "app.apk").toPath(), new File(dir, "app.apk").toPath());
        for (int i = 0; i < namesAndContents.length; i += 2) {
            File file = new File(dir, "game/" + namesAndContents[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), namesAndContents[i + 1].getBytes("UTF-8"));
        }
        return dir;
    }
}
