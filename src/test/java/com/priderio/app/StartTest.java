/*
 * Checks what MainActivity does at start and across its lifecycle. It wraps the existing crash
 * handler, keeps the screen on, hides the system bars and picks a display mode. It shows a loading
 * overlay and then loads the game page in a WebView built by the start thread. With no WebView
 * provider it shows help instead, whose buttons open a store listing (falling back to its web
 * page) or the game in a browser. Pause, resume and destroy reach the WebView, and destroy also
 * removes it.
 */
package com.priderio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import app.crashreport.CrashReporter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends PhoneTest {
    @Test
    public void startChainsCrashHandlerKeepsScreenOnHidesBarsPicksTopRateAndLoads() {
        // A no-op handler is set first so the test can check that the app keeps it as
        // previousHandler.
        Thread.UncaughtExceptionHandler before = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(before);
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth(), h = current.getPhysicalHeight();
        // The modes are: the current one, 90 Hz, two at 120 Hz, and 144 Hz at twice the size. The
        // expected pick is id +2, the first of the highest-rate modes at the current size. The 144
        // Hz mode is passed over because its size differs.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current,
                new Display.Mode(current.getModeId() + 1, w, h, 90f), new Display.Mode(current.getModeId() + 2, w, h, 120f),
                new Display.Mode(current.getModeId() + 3, w, h, 120f), new Display.Mode(current.getModeId() + 4, w * 2, h * 2, 144f));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Robolectric leaves the activity's context without a display; a phone's has one.
        Context base = controller.get().getBaseContext();
        ReflectionHelpers.setField(base, "mContextType", ReflectionHelpers.getStaticField(base.getClass(), "CONTEXT_TYPE_ACTIVITY"));
        MainActivity activity = controller.create().get();

        // The installed default handler is the app's CrashReporter, and it holds the handler set
        // before.
        assertSame(before, ((CrashReporter) Thread.getDefaultUncaughtExceptionHandler()).previousHandler);
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(current.getModeId() + 2, attributes.preferredDisplayModeId);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // No system-bar type stays requested visible, and a swipe shows the bars only for a
        // moment.
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Right after create, the overlay holds only the loading text. The page loads later, once
        // the start thread has built the WebView.
        assertEquals("Carregando\u2026\n", text(activity.overlayLayout));
        waitFor(() -> activity.webView != null);
        assertEquals("https://game.example/play", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void missingWebViewShowsHelpWhoseButtonsOpenStoreOrBrowser() {
        // With no WebView package the help text appears and no WebView is ever built.
        ShadowWebView.setCurrentWebViewPackage(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(text(activity.rootLayout).startsWith("Falta o \"Android System WebView\"\n"));
        assertNull(activity.webView);

        click(activity.rootLayout, "Abrir a Play Store");
        assertEquals(Uri.parse("market://details?id=com.google.android.webview"), shadowOf(activity).getNextStartedActivity().getData());
        // A click on a help button also closes the help, leaving no text. showWebViewMissingDialog
        // brings the help back for the second button.
        assertEquals("", text(activity.rootLayout));

        activity.showWebViewMissingDialog();
        click(activity.rootLayout, "Jogar no navegador");
        assertEquals(Uri.parse("https://game-host.example/play"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void storeLinkFallsBackToTheWebPageWhenNoStoreApp() {
        ShadowWebView.setCurrentWebViewPackage(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview");
        // With checkActivities on, only intents that have a resolver can start, and here only the
        // https page has one. The market link is therefore skipped, and exactly one activity, the
        // web page, is started.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), new ResolveInfo());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity.rootLayout, "Abrir a Play Store");
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getData());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lifecycleReachesTheWebViewAndFocusHidesBarsAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.webView != null);
        android.webkit.WebView view = activity.webView;
        ShadowWebView webView = shadowOf(view);
        controller.pause();
        assertTrue(webView.wasOnPauseCalled());
        controller.resume();
        assertTrue(webView.wasOnResumeCalled());

        // Showing the bars by hand and then regaining focus hides them again.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertEquals(0, activity.getWindow().getInsetsController().getRequestedVisibleTypes() & WindowInsets.Type.systemBars());

        // After destroy the WebView has been destroyed, the field is cleared, and the view is no
        // longer a child of rootLayout.
        controller.pause().stop().destroy();
        assertTrue(webView.wasDestroyCalled());
        assertNull(activity.webView);
        assertEquals(-1, activity.rootLayout.indexOfChild(view));
    }
}
