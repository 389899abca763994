package collections;

import java.util.Collections;
import java.util.Map;

/** Extra fields that tag a report with the part of the app it comes from. */
public final class ErrorCategory {
    public static final Map<String, String> WEBVIEW = Collections.singletonMap("category", "webview");
    public static final Map<String, String> GAME_FILES = Collections.singletonMap("category", "game-files");
}
