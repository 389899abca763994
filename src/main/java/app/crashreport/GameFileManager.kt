/*
 * Keeps a local copy of game files in line with a remote manifest. The constructor reads the
 * manifest bundled in assets and the installed manifest from app storage, and uses the bundled set
 * when the installed one was recorded against a different bundled build. update() fetches the
 * remote manifest and collects the entries that are not already installed, bundled or present on
 * disk with the right size and hash. It downloads those in parallel into a staging directory,
 * moves them into gameDir, then rewrites the installed manifest. installedFiles and installedBuild
 * are replaced as whole references, never mutated in place.
 */
package app.crashreport

import android.content.Context
import android.content.res.AssetManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import org.json.JSONObject

class GameFileManager(context: Context) {

    @JvmField
    val assets: AssetManager = context.assets
    @JvmField
    val gameDir: File = File(context.filesDir, "game")
    @JvmField
    val stagingDir: File = File(context.filesDir, "game-staging")
    val manifestFile: File = File(context.filesDir, "game-manifest.json")

    /**
     * Maps relative file names to expected value strings from the asset manifest's "files" object;
     * empty when that asset is missing or unreadable.
     */
    @JvmField
    val bundledFiles: HashMap<String, String>
    val bundledBuild: String

    /**
     * Can be the very same map instance as bundledFiles when the constructor takes the reset
     * branch.
     */
    @JvmField
    @Volatile
    var installedFiles: HashMap<String, String>

    @Volatile
    var installedBuild: String

    init {
        // A missing or malformed asset manifest falls back to an empty build and an empty file map
        // instead of failing construction.
        val bundle = try {
            JSONObject(
                assets.open("game-manifest.json")
                    .bufferedReader()
                    .use { it.readText() }
            )
        } catch (_: Exception) {
            JSONObject("""{"build":"","files":{}}""")
        }

        bundledFiles = CrashReporter2.jsonToMap(bundle.getJSONObject("files"))
        bundledBuild = bundle.optString("build", "")

        // Any read or parse failure, including no manifest on first run, yields null and leads to
        // the reset branch below.
        val installed = try {
            JSONObject(manifestFile.readText())
        } catch (_: Exception) {
            null
        }

        // The installed manifest is kept only when its "bundle" field equals the current bundled
        // build; otherwise gameDir is deleted and the bundled map and build count as installed.
        if (installed != null && installed.optString("bundle") == bundledBuild) {
            installedFiles = CrashReporter2.jsonToMap(installed.getJSONObject("files"))
            // A missing "build" field falls back to the bundled build.
            installedBuild = installed.optString("build", bundledBuild)
        } else {
            gameDir.deleteRecursively()
            installedFiles = bundledFiles
            installedBuild = bundledBuild
        }
    }

    /**
     * Returns true when already current or after a full install. Returns false when the fetch
     * fails, a name resolves outside the directories, a download fails or the downloads time out.
     */
    fun update(callback: ProgressCallback): Boolean {
        val manifest = try {
            fetchManifest()
        } catch (_: Exception) {
            return false
        }

        val build = manifest.optString("build")
        val files = CrashReporter2.jsonToMap(manifest.getJSONObject("files"))

        // Map equality compares every name and value, so a manifest with the same build but a
        // changed entry still goes on to install.
        if (build == installedBuild && files == installedFiles) {
            return true
        }

        // Every name must resolve strictly inside both directories, so a name such as "../x" makes
        // the whole update return false before anything is deleted or downloaded.
        for (name in files.keys) {
            if (!isWithin(gameDir, name) || !isWithin(stagingDir, name)) return false
        }

        val missing = LinkedHashMap<String, String>()
        // An entry is skipped when the installed or bundled map holds the same value, or when the
        // file in gameDir has the length parsed from the value and a SHA-1 equal to the text
        // before ':'; the rest go to missing in manifest order.
        for ((name, expected) in files) {
            if (installedFiles[name] == expected) continue
            if (bundledFiles[name] == expected) continue
            val file = File(gameDir, name)
            if (
                file.isFile &&
                file.length() == CrashReporter2.parseTrailingLong(expected) &&
                CrashReporter2.sha1Hex(file.readBytes()) == expected.substringBefore(':')
            ) continue
            missing[name] = expected
        }

        // Clears anything left from an earlier interrupted run, so the staging directory holds
        // only this run's downloads.
        stagingDir.deleteRecursively()

            // These are shared with every FileDownloadTask; here only failure is read afterwards,
            // and any non-null value aborts the update.
            val countIOE = AtomicInteger()
            val failure = AtomicReference<Throwable?>()
            callback.dispatch(0, missing.size)

            if (missing.isNotEmpty()) {
                // Four worker threads download at once; shutdown() lets queued tasks finish while
                // accepting no new ones.
                val pool = Executors.newFixedThreadPool(4)
                for ((name, expected) in missing) {
                    pool.execute(
                        FileDownloadTask(
                            failure, this, name,
                            expected,
                            callback,
                            countIOE, missing
                        )
                    )
                }
                pool.shutdown()
                // Downloads still running after ten minutes are stopped, and like any recorded
                // failure this returns false before gameDir is modified, so earlier files stay
                // intact.
                if (!pool.awaitTermination(10, TimeUnit.MINUTES)) {
                    pool.shutdownNow()
                    return false
                }
                // Checked only after every task has ended, so one failure leaves gameDir untouched
                // while the other downloads still complete.
                if (failure.get() != null) return false

                for (name in missing.keys) {
                    val target = File(gameDir, name)
                    target.parentFile?.mkdirs()
                    // The existing target is deleted first because File.renameTo is not guaranteed
                    // to replace an existing file.
                    target.delete()
                    if (!File(stagingDir, name).renameTo(target)) {
                        // Fall back to copying when the staged file cannot be moved
                        File(stagingDir, name).copyTo(target, true)
                    }
                }
                stagingDir.deleteRecursively()
            }

        // Reached with an empty missing map too, in which case only the new build and map are
        // recorded.
        installedFiles = files
        installedBuild = build
        val filesJson = JSONObject()
        for ((name, expected) in installedFiles) {
            filesJson.put(name, expected)
        }
        // "bundle" records the bundled build, so on a later start the constructor keeps this set
        // only while the same bundled build is present.
        val out = JSONObject()
            .put("bundle", bundledBuild)
            .put("build", installedBuild)
            .put("files", filesJson)
        // The manifest is never seen half-written under its real name; if the process stops
        // between delete and rename, the constructor finds no manifest and falls back to the
        // bundled set.
        val tmp = File(manifestFile.path + ".tmp")
        tmp.writeText(out.toString())
        manifestFile.delete()
        tmp.renameTo(manifestFile)
        return true
    }

    /**
     * Canonical paths resolve "..", and the trailing separator rejects both the base itself and
     * siblings sharing a prefix. For example, with base /data/game a target /data/game-staging/x
     * fails because it does not start with "/data/game/".
     */
    private fun isWithin(base: File, name: String): Boolean {
        val root = base.canonicalFile
        val target = File(base, name).canonicalFile
        return target.path.startsWith(root.path + File.separator)
    }

    companion object {

        /**
         * Lowercase extensions without the dot, mapped to content types in insertion order.
         */
        @JvmField
        val mimeTypes: LinkedHashMap<String, String> = linkedMapOf(
            "html" to "text/html",
            "js" to "text/javascript",
            "mjs" to "text/javascript",
            "css" to "text/css",
            "json" to "application/json",
            "png" to "image/png",
            "jpg" to "image/jpeg",
            "jpeg" to "image/jpeg",
            "webp" to "image/webp",
            "gif" to "image/gif",
            "svg" to "image/svg+xml",
            "bmp" to "image/bmp",
            "ico" to "image/x-icon",
            "ogg" to "audio/ogg",
            "wav" to "audio/wav",
            "mp3" to "audio/mpeg",
            "woff" to "font/woff",
            "woff2" to "font/woff2",
            "ttf" to "font/ttf",
            "txt" to "text/plain",
            "bin" to "application/octet-stream",
            "dmi" to "application/octet-stream"
        )

        /**
         * Each path segment goes through Converter(0) separately, so "/" separators are
         * kept. The whole body is checked for size and SHA-1 before the file is created.
         */
        @JvmStatic
        fun downloadFile(relativePath: String, expected: String, file: File) {
            val url = URL(
                "https://game-host.example/" +
                        relativePath.split("/").joinToString("/", transform = { Converter(0).convert(it) as String })
            )
            val connection = url.openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: ten seconds to connect, thirty seconds per read.
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            connection.setRequestProperty("Cache-Control", "no-cache")
            try {
                if (connection.responseCode != 200) {
                    throw IllegalStateException("$relativePath: ${connection.responseCode}")
                }
                val bytes = connection.inputStream.use { it.readBytes() }
                if (
                    bytes.size.toLong() != CrashReporter2.parseTrailingLong(expected) ||
                    CrashReporter2.sha1Hex(bytes) != expected.substringBefore(':')
                ) {
                    throw IllegalStateException("$relativePath veio diferente do esperado")
                }
                // Parent directories are created so names containing "/" can be written.
                file.parentFile?.mkdirs()
                FileOutputStream(file).use { it.write(bytes) }
            } finally {
                connection.disconnect()
            }
        }

        /**
         * Asks for gzip and decompresses only when Content-Encoding is gzip, compared
         * case-insensitively; any other encoding is read as-is. Non-200 responses throw, and
         * update() turns any exception here into false.
         */
        fun fetchManifest(): JSONObject {
            val connection = URL("https://game-host.example/api/manifest")
                .openConnection() as HttpURLConnection
            connection.connectTimeout = 6000
            connection.readTimeout = 20000
            connection.setRequestProperty("Accept-Encoding", "gzip")
            try {
                if (connection.responseCode != 200) {
                    throw IllegalStateException("manifest: " + connection.responseCode)
                }
                val raw: InputStream = connection.inputStream
                val body: Reader = (
                        if ("gzip".equals(connection.contentEncoding, ignoreCase = true)) {
                            GZIPInputStream(raw)
                        } else {
                            raw
                        }
                        ).bufferedReader()
                // use closes the reader, and through it the response stream, before the finally
                // block disconnects.
                return JSONObject(body.use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }
    }
}
