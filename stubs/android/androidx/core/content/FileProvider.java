package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for the support library's FileProvider (served only as an AAR without this member):
 * reads the paths XML of the provider declared with the authority and maps each cache-path's name
 * to its folder under cacheDir.
 */
public class FileProvider {
    /** The provider's authority and its roots, each name mapped to a directory. */
    public static final class SimplePathStrategy {
        public final String authority;
        public final HashMap roots = new HashMap();

        public SimplePathStrategy(String authority) {
            this.authority = authority;
        }

        /** Whether path lies inside the root directory rootPath. */
        public static boolean belongsToRoot(String path, String rootPath) {
            return path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
        }
    }

    public static SimplePathStrategy getPathStrategy(Context context, String authority) {
        SimplePathStrategy strategy = new SimplePathStrategy(authority);
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), "android.support.FILE_PROVIDER_PATHS")) {
            if (xml == null) {
                throw new IllegalArgumentException("Missing android.support.FILE_PROVIDER_PATHS meta-data");
            }
            for (int type = xml.next(); type != XmlResourceParser.END_DOCUMENT; type = xml.next()) {
                if (type == XmlResourceParser.START_TAG && "cache-path".equals(xml.getName())) {
                    String path = xml.getAttributeValue(null, "path");
                    File root = new File(context.getCacheDir(), path == null ? "" : path);
                    strategy.roots.put(xml.getAttributeValue(null, "name"), root.getCanonicalFile());
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS meta-data", e);
        }
        return strategy;
    }
}
