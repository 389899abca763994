/*
 * Null-checks the set, throwing if it is null, then returns set.contains(str).
 */
package collections;

import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public abstract class SetUtils {
    public static boolean contains(Set set, String str) {
        Intrinsics.checkNotNullParameter(set, "<this>");
        return set.contains(str);
    }
}
