/*
 * Runs one startup action on behalf of MainActivity, chosen by the integer action. Codes 0, 1 and
 * 5 open external links, and 2 posts ActivityTask(activity, 3) to the main handler. Codes 3 and 4
 * show a loading overlay and load or rebuild the WebView. Any other code prepares game files: it
 * builds a GameFileManager, compares its installed build with the server's latest, updates when
 * they differ, sets activity.networkOnly, and then posts ActivityTask(activity, 0).
 */
package app.crashreport

import android.net.Uri
import com.priderio.app.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import collections.ErrorCategory

class StartupTask(val activity: MainActivity,
                  val action: Int
): () -> Unit {

    override fun invoke() {
        when (action) {
            0 -> {
                // Two links for the Android System WebView package: a store-app one and a web one.
                activity.openExternalUri(
                    Uri.parse("market://details?id=com.google.android.webview"),
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")
                )
            }
            1 -> {
                activity.openExternalUri(Uri.parse("https://game-host.example/play"))
            }
            2 -> {
                activity.mainHandler.post(ActivityTask(activity, 3))
            }
            3 -> {
                activity.showLoadingOverlay("Carregando…")
                // With no WebView the safe call skips loading, and setupWebView() is called
                // instead.
                activity.webView?.loadUrl("https://game-host.example/play")
                if (activity.webView == null)
                    activity.setupWebView()
            }
            4 -> {
                // Earlier renderer losses are forgotten before the WebView is rebuilt.
                activity.rendererGoneTimes.clear()
                activity.showLoadingOverlay("Carregando…")
                activity.setupWebView()
            }
            5 -> {
                activity.openExternalUri(Uri.parse("https://game-host.example/play"))
            }
            else -> {
                // A construction failure is saved as a GAME_FILES crash report and gives null,
                // which leaves ready false.
                val gameFiles = try {
                    GameFileManager(activity.applicationContext)
                } catch (t: Throwable) {
                    CrashReporter2.saveCrashReport(
                        activity,
                        "gamefiles",
                        t.toString(),
                        "",
                        ErrorCategory.GAME_FILES
                    )
                    null
                }
                activity.gameFiles = gameFiles
                // True only when a manager exists and lists at least one installed file.
                var ready = gameFiles?.installedFiles?.isNotEmpty() == true
                if (gameFiles != null) {
                    // A network error, a non-200 status or a missing or empty "build" yields null,
                    // and then no update is attempted.
                    val latest = try {
                        val connection = URL("https://game-host.example/api/version")
                            .openConnection() as HttpURLConnection
                        connection.connectTimeout = 4000
                        connection.readTimeout = 6000
                        try {
                            if (connection.responseCode == 200) {
                                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                                    .optString("build")
                                    .ifEmpty { null }
                            } else null
                        } finally {
                            connection.disconnect()
                        }
                    } catch (_: Exception) {
                        null
                    }
                    // Only a non-null build that differs triggers an update; ready then needs both
                    // a successful update and a non-empty file set, so a failed update forces
                    // networkOnly even if files were installed before.
                    if (latest != null && latest != gameFiles.installedBuild) {
                        ready = gameFiles.update(ProgressCallback(activity, 0))
                                && gameFiles.installedFiles.isNotEmpty()
                    }
                }
                activity.networkOnly = !ready
                // Posted through activity.mainHandler rather than run on this thread.
                activity.mainHandler.post( ActivityTask(activity, 0))
            }
        }
    }

}
