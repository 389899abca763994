/*
 * Streams the file named by the manifest to disk and feeds every chunk to a SHA-256 digest as it
 * is written, so the hash is checked without reading the file a second time. Progress, success and
 * failure all go back to the UI as tasks posted to the controller's handler. Any exception,
 * including a hash mismatch, ends in the error task, which also gets the manifest.
 */
package app.crashreport

import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView
import internal.DownloadProgress
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Task que baixa o APK publicado, confere o SHA-256 informado no manifesto
 * e entrega o arquivo para instalacao.
 *
 * O arquivo temporario fica em cacheDir/updates.
 */
class UpdateDownloader(
    val controller: UpdateController,
    val manifest: JSONObject,
    val progressBar: ProgressBar,
    val statusText: TextView,
    val progressDialog: AlertDialog
) : () -> Unit {

    override fun invoke() {
        val activity = controller.activity
        val mainHandler = controller.handler
        try {
            val apkFile = File(activity.cacheDir, "updates/dbo.apk")
            apkFile.parentFile?.mkdirs()
            // Removes any file left from an earlier run before the new download starts.
            apkFile.delete()
            val relativeUrl = manifest.optString("url")
            val url = URL("https://game.example" + relativeUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            // Sem Content-Length valido, usa o tamanho informado no manifesto
            val apkSize = connection.contentLengthLong.takeIf { it > 0L } ?: manifest.optLong("size")
            val digest = MessageDigest.getInstance("SHA-256")
            val progress = DownloadProgress()
            connection.inputStream.use { inputStream ->
                FileOutputStream(apkFile).use { outputStream ->
                    val buffer = ByteArray(65536)
                    var bytesRead: Int
                    // The loop stops only when read returns -1 at end of stream.
                    while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
                        outputStream.write(buffer, 0, bytesRead)
                        digest.update(buffer, 0, bytesRead)
                        progress.value += bytesRead
                        // Posts one progress task per chunk, and only when a size is known. For
                        // example, 10 MiB in 64 KiB chunks posts 160 tasks.
                        if (apkSize > 0) mainHandler.post(ProgressTextUpdater(progress, apkSize, progressBar, statusText))
                    }
                }
            }
            connection.disconnect()
            // Each byte becomes two lowercase hex digits, giving 64 characters.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            val expectedHash = manifest.optString("sha256")
            // optString returns an empty string when "sha256" is absent, so such a file is
            // rejected instead of passing unchecked.
            if (expectedHash.isEmpty()) {
                throw IllegalStateException("manifesto sem sha256")
            }
            if (!expectedHash.equals(hash, ignoreCase = true)) {
                throw IllegalStateException("arquivo baixado diferente do publicado")
            }
            // The file reaches the installer only after both hash checks pass.
            mainHandler.post(ApkInstaller(progressDialog, controller, apkFile))
        } catch (e: Exception) {
            mainHandler.post(DownloadErrorDialog(progressDialog, controller, e, manifest))
        }
    }
}
