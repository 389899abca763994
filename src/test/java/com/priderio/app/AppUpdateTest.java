/*
 * Drives the app-update flow through the dialogs the app shows: the offer prompt, the request for
 * install permission, the download with its sha256 check, and the hand-off to the package
 * installer. The helpers poll the main looper until the newest dialog has the wanted title or
 * message. Each step therefore waits for work the app does off the main thread before a button is
 * pressed.
 */
package com.priderio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.crashreport.UpdateController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.GameServer;

public class AppUpdateTest extends PhoneTest {
    /**
     * Waits until the newest dialog's title equals this text exactly. String.valueOf turns a
     * missing title into "null" instead of throwing inside the poll.
     */
    private static AlertDialog dialogTitled(String title) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Matches the message by prefix, so a message that goes on with details after the given start
     * still counts.
     */
    private static AlertDialog dialogSaying(String start) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(start));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper after the click means whatever the click posts has run before the
     * next assertion looks.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anOfferedUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        MainActivity activity = start();
        // Moves the main looper's clock four seconds ahead, so posts delayed by up to that long
        // have run before the offer prompt is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AlertDialog prompt = dialogTitled("Nova vers\u00e3o do app");
        assertEquals("Vers\u00e3o 2.1 dispon\u00edvel.\n\nMais estabilidade no jogo.", shadowOf(prompt).getMessage().toString());
        assertEquals("Depois", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Install permission is not yet granted. Accepting the offer therefore leads to a second
        // dialog, and accepting that one opens the system screen that allows installs for this
        // package.
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        press(dialogSaying("Para instalar"), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals(Uri.parse("package:com.priderio.game"), settings.getData());

        // With the permission granted, accepting the same prompt again starts the download, and a
        // progress dialog titled for the update appears.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Atualizando o app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The install intent only follows once the download has finished off the main thread, so
        // the test polls for it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("content://com.priderio.game.updates/updates/dbo.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The cached APK must equal the server's file byte for byte, and the progress dialog must
        // be closed by the end.
        assertArrayEquals(Files.readAllBytes(new File(GameServer.DATA, "app.apk").toPath()),
                Files.readAllBytes(new File(activity.getCacheDir(), "updates/dbo.apk").toPath()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aWrongOrMissingSha256EndsInTheErrorDialogThatTriesAgain() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A sha256 of "00" does not match the downloaded file, so the download ends in the
        // mismatch error instead of an install.
        new UpdateController(activity).startDownload(new JSONObject().put("url", "/download/dbo.apk").put("sha256", "00"));
        AlertDialog error = dialogSaying("N\u00e3o deu para baixar a atualiza\u00e7\u00e3o (arquivo baixado diferente do publicado).");
        assertEquals("Tentar de novo", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Pressing the positive button of the error dialog runs the download again, and it fails
        // the same way. The server log then holds two GETs of the APK, one for each attempt.
        press(error, AlertDialog.BUTTON_POSITIVE);
        dialogSaying("N\u00e3o deu para baixar a atualiza\u00e7\u00e3o (arquivo baixado diferente do publicado).");
        assertEquals(2, server.requests.stream().filter("GET /download/dbo.apk"::equals).count());

        // When the manifest has no sha256 at all, its own error appears and no install intent is
        // started.
        new UpdateController(activity).startDownload(new JSONObject().put("url", "/download/dbo.apk"));
        dialogSaying("N\u00e3o deu para baixar a atualiza\u00e7\u00e3o (manifesto sem sha256).");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRequiredUpdateCannotBePutOff() throws Exception {
        MainActivity activity = start();
        // Giving required as the number 1 is enough to get the mandatory title.
        new UpdateController(activity).showAvailableSoftUpdate(new JSONObject().put("required", 1).put("versionName", "3.0"));
        AlertDialog prompt = dialogTitled("Atualiza\u00e7\u00e3o obrigat\u00f3ria");
        assertEquals("Vers\u00e3o 3.0 dispon\u00edvel.", shadowOf(prompt).getMessage().toString());
        // A required prompt cannot be dismissed: it is not cancelable and its put-off button is
        // hidden.
        assertFalse(shadowOf(prompt).isCancelable());
        assertEquals(View.GONE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }
}
