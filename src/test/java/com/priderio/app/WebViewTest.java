/*
 * Drives MainActivity under Robolectric and checks the AppWebViewClient it installs: WebView
 * settings and the AndroidClient bridge, which GET requests shouldInterceptRequest answers from
 * local game files and which it leaves to the network by returning null, where links open, when
 * failed loads show a retry screen, and how renderer losses are rebuilt or turned into a prompt.
 * Tests call the client's callbacks directly instead of loading pages, and they reach timed steps
 * by advancing the main looper's clock with idleFor rather than waiting.
 */
package com.priderio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.crashreport.AppWebViewClient;
import app.crashreport.NativeBridge;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.GameServer;

public class WebViewTest extends PhoneTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Reads back the client the activity set on its WebView; the cast fails with
     * ClassCastException if a client of another type is installed.
     */
    private static AppWebViewClient client(MainActivity activity) {
        return (AppWebViewClient) shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Flattens a response into "mime encoding cache-control body" so one assertEquals checks all
     * four parts; a null encoding prints as "null", which the png and xyz expectations rely on,
     * and a null response throws here, so network cases use assertNull instead.
     */
    private static String served(WebResourceResponse response) throws Exception {
        return response.getMimeType() + " " + response.getEncoding() + " " + response.getResponseHeaders().get("Cache-Control")
                + " " + new String(response.getData().readAllBytes(), "UTF-8");
    }

    /**
     * A crashed renderer with exit priority 2, which the crash report must carry as "crashed" and
     * "priority":"2".
     */
    private static RenderProcessGoneDetail crash() {
        return new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 2; }
        };
    }

    @Test
    public void webViewIsSetUpWithTheBridgeAndLoadsTheGameThenTheOverlayGoes() {
        MainActivity activity = start();
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" ExampleGameAndroidClient/2.0"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("AndroidClient") instanceof NativeBridge);
        assertEquals("https://game.example/play", shadowOf(activity.webView).getLastLoadedUrl());
        // The overlay is still up after 11,900 ms of looper time and gone 100 ms later, so its
        // timeout falls between 11.9 and 12 s from start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_900));
        assertNotNull(activity.overlayLayout);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(activity.overlayLayout);

        // Finishing the page removes a re-shown overlay at once, without the timeout, and the
        // script evaluated then returns early when window.DBO_NATIVE_CLIENT is already set.
        activity.showLoadingOverlay("Carregando\u2026");
        client(activity).onPageFinished(activity.webView, "https://game.example/play");
        assertNull(activity.overlayLayout);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("if (window.DBO_NATIVE_CLIENT) return;"));
    }

    @Test
    public void gameFilesAreServedLocallyWithTheirTypeAndNoStore() throws Exception {
        MainActivity activity = start();
        // The main-frame GET below uses game-portal.example, not the host the activity loads, and
        // must get this file back unchanged.
        String page = new String(Files.readAllBytes(new File(GameServer.DATA, "game/index.html").toPath()), "UTF-8");
        assertEquals("text/html utf-8 no-store " + page,
                served(client(activity).shouldInterceptRequest(activity.webView, request("GET", "https://game-portal.example/play", true))));
    }

    @Test
    public void bundledCopiesComeFromTheAssetsAndTypesGoByTheLowerCasedExtension() throws Exception {
        String bundled = new String(Files.readAllBytes(new File("src/main/assets/game/index.html").toPath()), "UTF-8");
        serve(data(temp.newFolder(), "index.html", bundled, "img/LOGO.PNG", "png", "a.json", "{}", "b.xyz", "b"));
        MainActivity activity = start();
        String host = "https://www.game-portal.example/";
        AppWebViewClient client = client(activity);
        // play/ with a trailing slash on the www host is answered with index.html; the lower-cased
        // extension picks the type, so LOGO.PNG gives image/png, html and json carry utf-8, while
        // png and the unknown xyz, which falls back to application/octet-stream, have a null
        // encoding.
        assertEquals("text/html utf-8 no-store " + bundled, served(client.shouldInterceptRequest(activity.webView, request("GET", host + "play/", true))));
        assertEquals("image/png null no-store png", served(client.shouldInterceptRequest(activity.webView, request("GET", host + "img/LOGO.PNG", false))));
        assertEquals("application/json utf-8 no-store {}", served(client.shouldInterceptRequest(activity.webView, request("GET", host + "a.json", false))));
        assertEquals("application/octet-stream null no-store b", served(client.shouldInterceptRequest(activity.webView, request("GET", host + "b.xyz", false))));
    }

    @Test
    public void apiPathsOtherHostsOtherMethodsUnknownFilesAndARunningSyncGoToTheNetwork() throws Exception {
        serve(data(temp.newFolder(), "index.html", "i", "api/a.js", "a", "download/a", "d", "healthz", "h", "sw.js", "s", "mapper/a", "m"));
        MainActivity activity = start();
        AppWebViewClient client = client(activity);
        for (String path : new String[] {"api/a.js", "download/a", "healthz", "sw.js", "mapper/a", "api/../index.html", "nothing.js"}) {
            assertNull(path, client.shouldInterceptRequest(activity.webView, request("GET", "https://game-portal.example/" + path, false)));
        }
        // The same file is left to the network on game.example or by POST, and is served only for
        // a GET on game-portal.example.
        assertNull(client.shouldInterceptRequest(activity.webView, request("GET", "https://game.example/index.html", false)));
        assertNull(client.shouldInterceptRequest(activity.webView, request("POST", "https://game-portal.example/index.html", false)));
        assertNotNull(client.shouldInterceptRequest(activity.webView, request("GET", "https://game-portal.example/index.html", false)));
        // With networkOnly set, the very request just served returns null, so the flag overrides
        // local serving.
        activity.networkOnly = true;
        assertNull(client.shouldInterceptRequest(activity.webView, request("GET", "https://game-portal.example/index.html", false)));
    }

    @Test
    public void trustedHostsStayInsideAndOtherLinksOpenOutside() {
        MainActivity activity = start();
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, request("GET", "https://www.game-portal.example/x", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, request("GET", "https://elsewhere.example/x", true)));
        assertEquals(Uri.parse("https://elsewhere.example/x"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aMainFrameServerErrorOffersToTryAgain() {
        MainActivity activity = start();
        // A 503 on the main frame shows the no-connection message; its retry button leaves only
        // the loading text and reloads play on game-host.example rather than game.example. A
        // main-frame error with a null error object then shows the same message.
        client(activity).onReceivedHttpError(activity.webView, request("GET", "https://game.example/play", true),
                new WebResourceResponse("text/html", null, 503, "Unavailable", null, null));
        assertTrue(text(activity.rootLayout).contains("Sem conex\u00e3o com o servidor"));
        click(activity.rootLayout, "Tentar de novo");
        assertEquals("Carregando\u2026\n", text(activity.rootLayout));
        assertEquals("https://game-host.example/play", shadowOf(activity.webView).getLastLoadedUrl());

        client(activity).onReceivedError(activity.webView, request("GET", "https://game.example/play", true), null);
        assertTrue(text(activity.rootLayout).contains("Sem conex\u00e3o com o servidor"));
    }

    @Test
    public void subresourceFailuresAndClientErrorsShowNothing() {
        MainActivity activity = start();
        activity.removeOverlay();
        client(activity).onReceivedHttpError(activity.webView, request("GET", "https://game.example/play", true),
                new WebResourceResponse("text/html", null, 404, "Not Found", null, null));
        client(activity).onReceivedHttpError(activity.webView, request("GET", "https://game.example/a.js", false),
                new WebResourceResponse("text/html", null, 503, "Unavailable", null, null));
        client(activity).onReceivedError(activity.webView, request("GET", "https://game.example/a.js", false), null);
        assertEquals("", text(activity.rootLayout));
    }

    @Test
    public void aLostRendererIsReportedAndRebuiltThenTheThirdLossAsks() {
        MainActivity activity = start();
        WebView dead = activity.webView;
        AppWebViewClient client = client(activity);
        // The first loss returns true, clears and destroys the dead WebView and builds a new one
        // within 400 ms behind the reopening overlay; the crash report arrives asynchronously, so
        // waitFor polls the stub server for it.
        assertTrue(client.onRenderProcessGone(dead, crash()));
        assertNull(activity.webView);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNotNull(activity.webView);
        assertEquals("Reabrindo o jogo\u2026\n", text(activity.overlayLayout));
        waitFor(() -> !server.crashReports.isEmpty());
        assertTrue(server.crashReports.get(0).matches(".*\"kind\":\"renderer-gone\",\"msg\":\"crashed\".*\"priority\":\"2\".*"));

        // A third loss close to the first two skips the rebuild and asks instead; the browser
        // button opens play on game-host.example outside the app.
        client.onRenderProcessGone(activity.webView, crash());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        client.onRenderProcessGone(activity.webView, crash());
        assertNull(activity.webView);
        assertTrue(text(activity.rootLayout).contains("O jogo fechou algumas vezes"));
        click(activity.rootLayout, "Jogar no navegador");
        assertEquals(Uri.parse("https://game-host.example/play"), shadowOf(activity).getNextStartedActivity().getData());

        // A loss with a null view and detail while the prompt is up must not throw; retry then
        // rebuilds the WebView and empties rendererGoneTimes, so the count starts over.
        client.onRenderProcessGone(null, null);
        click(activity.rootLayout, "Tentar de novo");
        assertNotNull(activity.webView);
        assertTrue(activity.rendererGoneTimes.isEmpty());
    }

    @Test
    public void lossesMoreThanTwoMinutesApartDoNotAsk() {
        MainActivity activity = start();
        // Losses at 0, 61 and 122 s: the first and third are 122 s apart, more than two minutes,
        // so each loss is rebuilt and no prompt appears.
        for (int i = 0; i < 3; i++) {
            client(activity).onRenderProcessGone(activity.webView, crash());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        }
        assertNotNull(activity.webView);
        assertFalse(text(activity.rootLayout).contains("O jogo fechou algumas vezes"));
    }
}
