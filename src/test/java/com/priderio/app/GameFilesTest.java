/*
 * Checks how the app brings its game files up to the server's build. It compares the server
 * manifest with the installed and bundled manifests, fetches only the files that differ into
 * game-staging, and checks them. It then moves them into game and writes game-manifest.json. A
 * failed check, or a path that leaves the game folders, keeps the old files and sets networkOnly.
 * Several tests build their own server data with data() and serve() before starting.
 */
package com.priderio.app;

import static org.junit.Assert.*;

import android.content.Context;
import android.widget.TextView;

import app.crashreport.GameFileManager;
import app.crashreport.ProgressCallback;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.GameServer;

public class GameFilesTest extends PhoneTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void startUpdatesTheGameToTheServersBuildFetchingOnlyChangedFiles() throws Exception {
        // setup() returns before the update ends, so the status text is sampled on every poll
        // until the WebView exists, which catches the short-lived progress message.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        TextView status = activity.statusText;
        waitFor(() -> {
            shown.add(status.getText().toString());
            return activity.webView != null;
        });
        // All three files of the server's build differ from the bundle, so the progress reads 3 of
        // 3.
        assertTrue(shown.contains("Atualizando o jogo\u2026 3 de 3 arquivos"));
        File game = new File(activity.getFilesDir(), "game");
        for (String name : new String[] {"index.html", "js/main.js", "read me.txt"}) {
            assertEquals(read(new File(GameServer.DATA, "game/" + name)), read(new File(game, name)));
        }
        // The space in read me.txt is sent as %20 in the request path.
        assertTrue(server.requests.contains("GET /read%20me.txt"));
        JSONObject manifest = new JSONObject(read(new File(activity.getFilesDir(), "game-manifest.json")));
        assertEquals("2", manifest.getString("build"));
        assertEquals("1", manifest.getString("bundle"));
        // The staging folder is removed once its files have been moved into game.
        assertFalse(new File(activity.getFilesDir(), "game-staging").exists());
        assertFalse(activity.networkOnly);
    }

    @Test
    public void unchangedAndBundledFilesAreNotFetchedAgain() throws Exception {
        // The server data has a changed index.html and an extra a.txt, so the first start fetches
        // a.txt.
        File data = data(temp.newFolder(), "index.html", "changed", "a.txt", "A");
        serve(data);
        MainActivity activity = start();
        assertTrue(server.requests.contains("GET /a.txt"));
        // With the bundled index.html back on the server, the update can take that file from the
        // bundle, and a.txt is already installed. Each of the two runs therefore sends only the
        // manifest GET.
        Files.copy(new File("src/main/assets/game/index.html").toPath(), new File(data, "game/index.html").toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (int i = 0; i < 2; i++) {
            server.requests.clear();
            assertTrue(new GameFileManager(activity).update(new ProgressCallback(activity, 0)));
            assertEquals("[GET /api/manifest]", server.requests.toString());
        }
    }

    @Test
    public void aFileThatDiffersFromTheManifestFailsTheUpdateAndLeavesGameAsItWas() throws Exception {
        // The APK's address is also a game file's name, so that file comes back as the APK.
        String apk = read(new File(GameServer.DATA, "app.apk"));
        // The manifest lists download/dbo.apk with altered content, but that address returns the
        // real APK, so this file fails its check.
        serve(data(temp.newFolder(), "a.txt", "A", "download/dbo.apk", apk.replace('S', 's')));
        MainActivity activity = start();
        // After the failed update the app runs network-only. a.txt never reaches game, the build
        // stays at the bundled 1, and no installed manifest is written.
        assertTrue(activity.networkOnly);
        assertFalse(new File(activity.gameFiles.gameDir, "a.txt").exists());
        assertEquals("1", activity.gameFiles.getInstalledBuild());
        assertFalse(new File(activity.getFilesDir(), "game-manifest.json").exists());

        File target = new File(temp.getRoot(), "a.txt");
        try {
            // The entry claims 2 bytes while the served a.txt holds one, so downloadFile throws
            // and leaves no target file behind.
            GameFileManager.downloadFile("a.txt", "6dcd4ce23d88e2ee9568:2", target);
            fail("a size that differs is accepted");
        } catch (IllegalStateException expected) {
            assertFalse(target.exists());
        }
    }

    @Test
    public void aNameThatLeavesTheGameFoldersRejectsTheWholeManifest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A symlink named out inside game-staging points to a folder outside, so writing the
        // manifest's out/b.txt would go through it.
        serve(data(temp.newFolder(), "a.txt", "A", "out/b.txt", "B"));
        File outside = temp.newFolder("outside");
        new File(context.getFilesDir(), "game-staging").mkdirs();
        Files.createSymbolicLink(new File(context.getFilesDir(), "game-staging/out").toPath(), outside.toPath());
        assertTrue(start().networkOnly);
        // The whole manifest is refused before any game file is fetched. Only the version and
        // manifest GETs reach the server, and nothing lands outside.
        assertEquals("[GET /api/version, GET /api/manifest]", server.requests.toString());
        assertEquals(0, outside.list().length);
    }

    @Test
    public void anInstalledManifestOfAnotherBundleIsDropped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File old = new File(context.getFilesDir(), "game/old.js");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[] {1});
        // An installed manifest for bundle 0 does not match the app's bundle 1. The constructor
        // drops it together with old.js, the file it lists, and falls back to the bundled files
        // and build 1.
        Files.write(new File(context.getFilesDir(), "game-manifest.json").toPath(),
                "{\"bundle\":\"0\",\"build\":\"9\",\"files\":{\"old.js\":\"x:1\"}}".getBytes("UTF-8"));
        GameFileManager files = new GameFileManager(context);
        assertEquals("1", files.getInstalledBuild());
        assertEquals(files.bundledFiles, files.installedFiles);
        assertFalse(old.exists());
    }
}
