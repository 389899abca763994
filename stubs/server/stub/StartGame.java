package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;

import com.priderio.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.TreeSet;

/**
 * The start: runs the app as a phone would, with Robolectric in the phone's place and the stand-in
 * game server behind the app's https names, and prints what a person would see.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        GameServer server = new GameServer(GameServer.DATA);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        String shown = null;
        for (long end = System.currentTimeMillis() + 30_000; activity.webView == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String text = activity.statusText == null ? null : activity.statusText.getText().toString();
            if (text != null && !text.equals(shown)) {
                System.out.println("Tela: " + text);
                shown = text;
            }
            Thread.sleep(5);
        }
        controller.start().postCreate(null).resume().visible();
        System.out.println("WebView abriu " + shadowOf(activity.webView).getLastLoadedUrl()
                + ", ponte \"AndroidClient\": " + shadowOf(activity.webView).getJavascriptInterface("AndroidClient").getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        for (long end = System.currentTimeMillis() + 10_000; ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Aos 4 s, diálogo \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) {
                    System.out.println("  botão \"" + button.getText() + "\"");
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        System.out.println("Aos 12 s, tela de carregamento " + (activity.overlayLayout == null ? "fechada" : "ainda aberta"));
        TreeSet<String> files = new TreeSet<>();
        list(new File(activity.getFilesDir(), "game"), "", files);
        System.out.println("Build do jogo: " + activity.gameFiles.getBundledBuild() + " (no app) -> " + activity.gameFiles.getInstalledBuild()
                + " (instalada), arquivos em filesDir/game: " + files);
        System.out.println("O servidor respondeu:");
        for (String request : server.requests) {
            System.out.println("  " + request);
        }
        server.stop();
    }

    private static void list(File dir, String prefix, TreeSet<String> names) {
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                list(child, prefix + child.getName() + "/", names);
            } else {
                names.add(prefix + child.getName());
            }
        }
    }
}
