/*
 * Calls the JavaScript bridge object that the activity registers on its WebView as AndroidClient.
 * The tests check what the bridge reports to the page, how it syncs and reloads, how it cuts
 * toasts, clamps vibration and follows the haptics preference. They also check how the back key
 * first asks the page's script and only then offers to leave.
 */
package com.priderio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.ValueCallback;

import app.crashreport.NativeBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends PhoneTest {
    private static NativeBridge bridge(MainActivity activity) {
        // The bridge is taken from the WebView's shadow, so it is the same object that page
        // scripts would call.
        return (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidClient");
    }

    @Test
    public void thePageLearnsTheAppAndCanSyncAndReload() {
        MainActivity activity = start();
        NativeBridge bridge = bridge(activity);
        assertTrue(bridge.isNativeApp());
        assertEquals("2.0", bridge.getAppVersion());
        assertEquals("https://game-portal.example/play", bridge.getServerUrl());
        // Asking for server settings starts no activity here.
        bridge.openServerSettings();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A sync fetches the manifest again, a second GET after the one made at start, and then
        // reloads the play URL. networkOnly stays false afterwards.
        bridge.syncAndReload();
        waitFor(() -> "https://game-portal.example/play".equals(shadowOf(activity.webView).getLastLoadedUrl()));
        assertEquals(2, server.requests.stream().filter("GET /api/manifest"::equals).count());
        assertFalse(activity.networkOnly);
    }

    @Test
    public void toastsAreCutAt200Characters() {
        NativeBridge bridge = bridge(start());
        // The bridge truncates the text instead of rejecting it: 250 characters go in and the
        // toast shows the first 200.
        bridge.showToast("x".repeat(250));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("x".repeat(200), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vibrationIsClampedAndFollowsTheHapticsSetting() {
        MainActivity activity = start();
        NativeBridge bridge = bridge(activity);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Durations are clamped to the range 5 to 500 ms. A request of 2 becomes 5, 1000 becomes
        // 500, and 40 passes through unchanged.
        bridge.vibrate(2);
        assertEquals(5, shadowOf(vibrator).getMilliseconds());
        bridge.vibrate(1000);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        bridge.vibrate(40);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        // With haptics_enabled stored as false, vibrate(100) reaches no vibrator call, so the last
        // recorded length stays 40.
        activity.getSharedPreferences("dbo_server_prefs", Context.MODE_PRIVATE).edit().putBoolean("haptics_enabled", false).commit();
        bridge.vibrate(100);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void backAsksThePageThenWhetherToLeave() {
        MainActivity activity = start();
        activity.onBackPressed();
        // Back first evaluates this script. A page that defines no dboBack answers false.
        assertEquals("(window.dboBack ? window.dboBack() : false)", shadowOf(activity.webView).getLastEvaluatedJavascript());
        ValueCallback<String> answer = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        // An answer of "true" means the page handled back, so no dialog appears. An answer of
        // "false" brings the leave prompt, and its positive button finishes the activity.
        answer.onReceiveValue("true");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        answer.onReceiveValue("false");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sair do jogo?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
