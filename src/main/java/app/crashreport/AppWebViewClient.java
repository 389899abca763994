/*
 * Serves the game's own files to a WebView from the device and keeps navigation on the hosts in
 * TrustedHosts.trustedHosts. shouldInterceptRequest maps a GET path on a trusted host to a name
 * listed in activity.gameFiles.installedFiles and streams it from bundled assets or from gameDir;
 * whenever a step fails it returns null, so the request goes to the network. Main-frame load
 * failures open a retry dialog. When the renderer is lost, the dead activity.webView is discarded
 * and losses are counted in activity.rendererGoneTimes to choose between a delayed restart task
 * and a dialog.
 */
package app.crashreport;

import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priderio.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import collections.SetUtils;
import lang.ButtonSpec;

/**
 * WebViewClient that serves the game's files locally and keeps navigation on the game's hosts.
 */
public final class AppWebViewClient extends WebViewClient {
    /**
     * Owning activity; its fields networkOnly, gameFiles, webView and rendererGoneTimes are the
     * state these callbacks share.
     */
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
        if (req == null) return null;
        Uri url = req.getUrl();
        if (url == null) return null;
        // While networkOnly is true, and for any non-GET request, nothing is served locally and the
        // request goes to the network.
        if (activity.networkOnly || !"GET".equals(req.getMethod())) return null;
        // Intercepta só as origens do próprio jogo; qualquer outra URL segue para a rede.
        if (!SetUtils.contains(TrustedHosts.trustedHosts, url.getHost())) return null;

        String rawPath = url.getEncodedPath();
        if (rawPath == null) rawPath = "/";
        // Percent-decodes the path, e.g. "/img/a%20b.png" becomes "/img/a b.png", and URLDecoder
        // also turns '+' into a space; if decoding throws, the encoded path is kept.
        try { rawPath = java.net.URLDecoder.decode(rawPath, "UTF-8"); } catch (Exception ignored) {}
        String path = rawPath;
        String file = null;
        // Server endpoints always go to the network, even if an installed file has the same name.
        if (path.startsWith("/api/") || path.equals("/healthz") || path.startsWith("/download/")
                || path.equals("/sw.js") || path.startsWith("/mapper")) {
            file = null; // never resolve these paths to local files
        } else if (path.equals("/play") || path.equals("/play/")) {
            file = "index.html";
        } else {
            // Leading slashes are stripped, e.g. "//js/app.js" gives "js/app.js"; an empty name
            // (the root "/") or one containing ".." yields no file, so the request goes to the
            // network.
            String name = path;
            while (name.startsWith("/")) name = name.substring(1);
            file = (!name.isEmpty() && !name.contains("..")) ? name : null;
        }
        if (file == null) return null;

        GameFileManager gfm = activity.gameFiles;
        if (gfm == null) return null;
        // Only names recorded in installedFiles are served; the stored value is compared as a hash
        // string below.
        String installedHash = (String) gfm.installedFiles.get(file);
        if (installedHash == null) return null;

        InputStream stream;
        try {
            // Equal hashes mean the installed copy is the one in the APK, read from assets under
            // "game/"; any other value, including a name absent from bundledFiles, is read from
            // gameDir.
            if (installedHash.equals(gfm.bundledFiles.get(file))) {
                stream = gfm.assets.open("game/" + file);
            } else {
                File f = new File(gfm.gameDir, file);
                if (!f.isFile()) f = null;
                if (f == null) return null;
                stream = new FileInputStream(f);
            }
        } catch (Exception ex) {
            // Failure to open the asset or file falls back to the network.
            return null;
        }

        // MIME type from the file extension; unknown extensions are served as binary.
        int dot = file.lastIndexOf('.');
        // Extension after the last dot, lowercased for lookup: "Main.JS" looks up "js"; a name
        // with no dot looks up "".
        String extension = dot != -1 ? file.substring(dot + 1) : "";
        String mimeType = (String) GameFileManager.mimeTypes.get(extension.toLowerCase(Locale.ROOT));
        if (mimeType == null) mimeType = "application/octet-stream";
        String encoding = mimeType.startsWith("text/") || mimeType.equals("application/json")
                || mimeType.equals("image/svg+xml") ? "utf-8" : null;

        // no-store keeps the WebView from caching the response, so each load comes back through
        // this method.
        return new WebResourceResponse(mimeType, encoding, 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), stream);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        if (req != null) {
            Uri url = req.getUrl();
            if (url != null) {
                // Returning false lets the WebView load trusted hosts itself; other URLs are
                // opened outside, and true cancels the in-WebView load. A null request or URL
                // returns false.
                if (SetUtils.contains(TrustedHosts.trustedHosts, url.getHost())) return false;
                activity.openExternalUri(new Uri[] {url});
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        activity.removeOverlay();
        if (v != null) {
            // The script sets window.DBO_NATIVE_CLIENT first, so repeated calls on one document
            // add the style element only once.
            v.evaluateJavascript(
                "\n(function() {\n  if (window.DBO_NATIVE_CLIENT) return;\n  window.DBO_NATIVE_CLIENT = true;\n" +
                "  var style = document.createElement('style');\n" +
                "  style.textContent =\n" +
                // Sem flash de cor de toque:
                "    '* { -webkit-tap-highlight-color: transparent !important; }' +\n" +
                // Canvas / mapa / wrap / controles móveis: sem gestos do navegador, seleção
                // de texto ou menu de toque longo.
                "    'canvas, #game, #map-wrap, #mobile-controls { touch-action: none !important; " +
                "-webkit-user-select: none !important; user-select: none !important; " +
                "-webkit-touch-callout: none !important; }' +\n" +
                "    'html, body { overscroll-behavior: none !important; }' +\n" +
                // Barras de rolagem escondidas.
                "    '::-webkit-scrollbar { display: none !important; }';\n" +
                "  document.head.appendChild(style);\n})();\n",
                null);
        }
    }

    @Override
    public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
        // Subresource failures are ignored. A null response counts as status 0, so it opens no
        // dialog.
        if (req == null || !req.isForMainFrame()) return;
        int status = resp != null ? resp.getStatusCode() : 0;
        if (status >= 500) {
            activity.showErrorDialog("Sem conexão com o servidor",
                    "Confira a internet. Se o jogo estava atualizando, espere alguns segundos.",
                    new ButtonSpec[] {new ButtonSpec("Tentar de novo", new StartupTask(activity, 3))});
        }
    }

    @Override
    public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        if (req == null || !req.isForMainFrame()) return;
        // Any main-frame load error opens the dialog, whatever its error code.
        activity.showErrorDialog("Sem conexão com o servidor",
                "Confira a internet. Se o jogo estava atualizando, espere alguns segundos.",
                new ButtonSpec[] {new ButtonSpec("Tentar de novo", new StartupTask(activity, 3))});
    }

    @Override
    public boolean onRenderProcessGone(WebView v, android.webkit.RenderProcessGoneDetail detail) {
        // The crash and priority methods of detail exist only from API 26; before that, or with a
        // null detail, the event is reported as "killed" with priority -1.
        boolean crashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && detail != null && detail.didCrash();
        int priority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail != null
                ? detail.rendererPriorityAtExit() : -1;
        CrashReporter2.reportEvent(activity,
                "renderer-gone",
                crashed ? "crashed" : "killed",
                Collections.singletonMap("priority", String.valueOf(priority)));

        // Process gone = the WebView is permanently dead (didCrash) or was
        // killed under memory pressure. Return true so Android doesn't tear
        // down the whole app; discard the dead instance instead.
        if (v != null && v.equals(activity.webView)) {
            // Only the activity's current WebView is detached and destroyed, and the activity
            // field is then set to null.
            activity.rootLayout.removeView(v);
            v.destroy();
            activity.webView = null;
        }
        long now = SystemClock.elapsedRealtime();
        ArrayList<Long> recent = activity.rendererGoneTimes;
        // Keep only kills that happened in the last 2 minutes.
        recent.removeIf(t -> now - t > 120_000);
        recent.add(now);
        // The current loss is counted before the check. Losses at 0 s, 50 s and 100 s leave three
        // entries and show the dialog. Losses at 0 s, 130 s and 140 s drop the first, leaving two,
        // so the task is posted.
        if (recent.size() >= 3) {
            activity.showErrorDialog("O jogo fechou algumas vezes",
                    "O celular ficou sem memória para o jogo. Feche outros apps e tente de novo. "
                            + "Nos Xiaomi, deixe o Dragon Battle Online sem restrição de bateria "
                            + "(Configurações > Apps > Dragon Battle Online > Economia de bateria > Sem restrições).",
                    new ButtonSpec[] {
                            new ButtonSpec("Tentar de novo", new StartupTask(activity, 4)),
                            new ButtonSpec("Jogar no navegador", new StartupTask(activity, 5))});
        } else {
            activity.mainHandler.postDelayed(
                    new ActivityTask(activity, 5), 400);
        }
        // Returns true in every case, so Android does not end the app for this loss.
        return true;
    }
}
