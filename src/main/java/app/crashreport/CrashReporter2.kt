package app.crashreport

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.webkit.WebView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

// Collects device info and posts or saves crash and event reports.
object CrashReporter2 {
  // Copies every value of the JSON object into a map of strings.
  fun jsonToMap(json: JSONObject) = GameFileManager.mimeTypes.let { HashMap<String, String>(json.length() * 2).apply {
    // A capacity of twice the key count lets the map be filled without a resize, e.g. 5 keys with
    // capacity 10.
    json.keys().asSequence().forEach { k -> this[k] = json.getString(k) }
  }}

  // Puts a few details about the app, this phone and its WebView in a JSON object.
  fun deviceInfo(context: Context) = JSONObject().apply {
    // WebView package name and version: "none" if there is none, "?" below SDK 26, "error" on failure.
    val webView = try { when {
      // getCurrentWebViewPackage needs API 26 and returns null when no WebView provider is set.
      Build.VERSION.SDK_INT >= 26 -> WebView.getCurrentWebViewPackage()?.let { "${it.packageName} ${it.versionName}" } ?: "none"
      else -> "?"
    }} catch (e: Throwable) { "error" }

    // App version and id.
    put("app", "2.0"); put("code", 2)
    put("id", "com.example.app")

    // Records the phone brand, model, and device code.
    put("brand", Build.BRAND); put("model", Build.MODEL); put("device", Build.DEVICE)

    // Records the Android version and WebView version.
    put("android", Build.VERSION.RELEASE); put("sdk", Build.VERSION.SDK_INT); put("webview", webView)

    // Records the phone's memory class and if it is low-RAM device; 0 and false without an ActivityManager.
    (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager).let {
      put("memClass", it?.memoryClass ?: 0); put("lowRam", it?.isLowRamDevice ?: false)
    }
  }

  // Posts the JSON text to the crash endpoint; true if the server replied with a 2xx status.
  fun postCrashReport(text: String): Boolean {
    val c = URL("https://game.example/api/app-crash").openConnection() as HttpURLConnection
    // Waits up to 5 seconds to connect.
    c.connectTimeout = 5000
    // If the server stalls, waits up to 8 seconds.
    c.readTimeout = 8000
    // Sends the JSON text as a POST request.
    c.requestMethod = "POST"
    c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
    // Exceptions from writing or reading the status reach the caller; disconnect still runs.
    try {
      // Sends the UTF-8 JSON to the server.
      c.outputStream.use { out -> out.write(text.toByteArray()) }
      // Any 2xx status means the report was accepted.
      val status = c.responseCode; return status in 200..299
    } finally {
      // Frees the connection after upload.
      c.disconnect()
    }
  }

  // Sends a short event report with device info on a background thread.
  // Any extra values are added to the report as JSON key/value pairs.
  @JvmStatic
  fun reportEvent(ctx: Context, kind: String, msg: String, extra: Map<String, String>) {
    val json = deviceInfo(ctx.applicationContext).put("kind", kind).put("msg", msg.take(500)).put("at", System.currentTimeMillis())
    // Extra values are put last, so a key such as "kind" or "model" replaces the value set above.
    extra.forEach { (k, v) -> json.put(k, v) }
    // A daemon thread does not keep the process alive, and this report is not saved if posting
    // fails.
    thread(isDaemon = true, name = "app-report", block = BackgroundTask(1, json))
  }

  // Saves a crash report to disk so that it can be uploaded later.
  // The first files in sorted order are deleted so that at most nine remain beside the new one.
  @JvmStatic
  fun saveCrashReport(ctx: Context, kind: String, msg: String, trace: String, extra: Map<String, String>) {
    val dir = File(ctx.filesDir, "crash-reports").apply { mkdirs() }
    // The first files in sorted order are deleted until nine remain: with 12 files, 3 go; with
    // fewer than 10, none do.
    dir.listFiles()?.sortedWith(LastModifiedComparator(1)).orEmpty().apply { if (size>= 10) take(size-9).forEach { it.delete() } }
    // The message is cut to 500 characters and the trace to 6000.
    val json = deviceInfo(ctx).put("kind", kind).put("msg", msg.take(500)).put("trace", trace.take(6000)).put("at", System.currentTimeMillis())
    extra.forEach { (k, v) -> json.put(k, v) }
    val report = File(dir, "r${System.currentTimeMillis()}.json")
    report.writeText(json.toString())
  }

  // Short ID built from the SHA-1 hex digest of the given bytes.
  fun sha1Hex(bytes: ByteArray) = MessageDigest.getInstance("SHA-1")
    .digest(bytes).joinToString("") { "%02x".format(it) }.take(20)

  // Parses the number after the last delimiter; -1 if there is none or it is not a number.
  fun parseTrailingLong(s: String): Long {
    val index = s.lastIndexOf(':')
    // A delimiter at the very end leaves an empty tail, which also gives -1, as does no delimiter.
    val tail = if (index == -1) "-1" else s.substring(index + 1, s.length)
    return tail.toLongOrNull() ?: -1L
  }
}
