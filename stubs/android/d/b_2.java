package d;

import java.util.HashMap;

/**
 * Stand-in for the path strategy of the support library's FileProvider (not served as a plain jar):
 * the provider's authority and its roots, each name mapped to a directory.
 */
public final class b_2 {
    public final String a;
    public final HashMap b = new HashMap();

    public b_2(String authority) {
        this.a = authority;
    }

    /** Whether path lies inside the root directory rootPath. */
    public static boolean a(String path, String rootPath) {
        return path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
    }
}
