/*
 * Dismisses the download dialog, turns the downloaded APK into a content URI and starts the system
 * package installer on it. The URI is built from FileProvider's path strategy for the authority
 * made of the package name plus ".updates". The file's canonical path is matched against the
 * configured roots, and the longest matching root wins. That root's name and the remaining
 * relative path then form the URI path.
 */
package app.crashreport;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/** Resolve o content:// via FileProvider e abre o instalador do Android. */
public final class ApkInstaller implements Runnable {
    public final AlertDialog dialog;
    public final UpdateController host;
    public final File file;

    public ApkInstaller(AlertDialog alertDialog, UpdateController updateController, File file) {
        this.dialog = alertDialog;
        this.host = updateController;
        this.file = file;
    }

    @Override // java.lang.Runnable
    public final void run() {
        File file = this.file;
        this.dialog.dismiss();
        UpdateController updateController = this.host;
        FileProvider.SimplePathStrategy pathStrategy = FileProvider.getPathStrategy(updateController.activity, updateController.activity.getPackageName() + ".updates");
        String path = null;
        try {
            String canonicalPath = file.getCanonicalPath();
            Map.Entry entry = null;
            // Keeps the longest root path that contains the file, so with roots /data/files and
            // /data/files/updates, a file under updates maps to the second root.
            for (Map.Entry candidate : (Set<Map.Entry>) pathStrategy.roots.entrySet()) {
                String rootPath = ((File) candidate.getValue()).getPath();
                if (FileProvider.SimplePathStrategy.belongsToRoot(canonicalPath, rootPath)
                        && (entry == null || rootPath.length() > ((File) entry.getValue()).getPath().length())) {
                    entry = candidate;
                }
            }
            // A file outside every configured root cannot be shared and stops here with an
            // unchecked exception.
            if (entry == null) {
                throw new IllegalArgumentException("Failed to find configured root that contains " + canonicalPath);
            }
            String rootPath = ((File) entry.getValue()).getPath();
            // Strips the root prefix and its separator: root /a/b with file /a/b/x.apk leaves
            // x.apk, and root /a/b/ with the same file also leaves x.apk.
            if (rootPath.endsWith("/")) {
                canonicalPath = canonicalPath.substring(rootPath.length());
            } else {
                canonicalPath = canonicalPath.substring(rootPath.length() + 1);
            }
            String encodedRoot = Uri.encode((String) entry.getKey());
            // Slashes are kept so subdirectories stay separate path segments; other reserved
            // characters are percent-encoded.
            String encodedPath = Uri.encode(canonicalPath, "/");
            path = encodedRoot + '/' + encodedPath;
        } catch (IOException unused) {
            // A canonical-path failure surfaces as the same unchecked exception type as a missing
            // root.
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        Uri uri = new Uri.Builder().scheme("content").authority(pathStrategy.authority).encodedPath(path).build();
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
        Intent intent = new Intent("android.intent.action.VIEW").setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        updateController.activity.startActivity(intent);
    }
}
