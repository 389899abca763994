package app.crashreport

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * type 0 expects a Context, 1 a JSONObject, and anything else an UpdateController; an arg of the
 * wrong type throws ClassCastException when cast.
 */
class BackgroundTask(val type: Int, val arg: Any?) : () -> Unit {
    override fun invoke() {
        when (type) {
            0 -> uploadQueuedCrashReports(context = arg as Context)
            1 -> postCrashReport(json = arg as JSONObject)
            else -> checkForUpdates()
        }
    }

    // Uploads the crash reports saved to disk, one after another.
    fun uploadQueuedCrashReports(context: Context) {
        // Find where we saved the crash reports
        val dir = File(context.filesDir, "crash-reports")
        val reports = dir.listFiles() ?: return

        // Go through each report in sorted order
        reports.sortedWith(LastModifiedComparator(0)).forEach { report ->
            try {
                // Send this crash report JSON to the server
                val text = report.readText()
                // Stops at the first failed post, so the failed report and all later ones stay on
                // disk for the next run.
                val posted = CrashReporter2.postCrashReport(text = text)

                // We sent it, delete the file
                if (posted) report.delete()

                // Stop trying if this one failed
                if (!posted) return
            } catch (e: Throwable) {
                // Stop on any error
                return
            }
        }
    }

    // Asks the server for the latest Android version info.
    // If it is newer and has a download link, hands it to the UpdateController.
    fun checkForUpdates() {
        // Try to find our version info on the server
        fun tryToLoadInfoFromServer(): JSONObject? {
            // Connect to the server we use for version info
            val connection = URL("https://game.example/api/version").openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 8000
            // Read the UTF-8 reply as JSON
            return try {
                val reply = connection.inputStream.reader(Charsets.UTF_8).buffered().use { it.readText() }
                JSONObject(reply).optJSONObject("android")
            } finally {
                connection.disconnect()
            }
        }

        // A failed check is quietly ignored
        val loaded = try {
            // Catches Exception only: an error status, a timeout or malformed JSON yields null,
            // but an Error still propagates.
            tryToLoadInfoFromServer()
        } catch (e: Exception) {
            null
        }

        // Check if the server has a version for this phone
        val info = loaded?.takeIf { info ->
            // Use the update info if we have a newer version
            val channelCode = info.optLong("versionCode")
            val installedCode = 2L
            val hasWebLink = info.optString("url").isNotEmpty()
            // optLong gives 0 for a missing versionCode, so that never counts as newer; e.g.
            // versionCode 3 with a url passes, 2 does not.
            channelCode > installedCode && hasWebLink
        }

        // Tell UpdateController that we found a new update
        if (info != null) {
            val controller = arg as UpdateController
            // Runs showAvailableSoftUpdate on the controller's handler, not on this background
            // thread.
            controller.handler.post { controller.showAvailableSoftUpdate(info) }
        }
    }

    // Posts one report; any failure is ignored.
    fun postCrashReport(json: JSONObject) {
        try {
            // Turn the JSON into a string before posting
            val text = json.toString()
            // The Boolean result is dropped, so a failed post is not saved for a retry.
            CrashReporter2.postCrashReport(text)
        } catch (e: Throwable) {
            // Ignore any failure
        }
    }
}
