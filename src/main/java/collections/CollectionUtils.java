/*
 * Two static array helpers. joinBytes passes each byte through a Converter and concatenates the
 * results. sortedList returns a sorted fixed-size list without reordering the caller's array.
 */
package collections;

import app.crashreport.Converter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public abstract class CollectionUtils {
    public static String joinBytes(byte[] bytes, Converter transform) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int i = 0;
        for (byte b : bytes) {
            i++;
            // Prefix, separator and suffix are all empty, so bytes converting to "a", "b" yield
            // "ab".
            if (i > 1) {
                sb.append("");
            }
            sb.append(transform.convert(Byte.valueOf(b)));
        }
        sb.append("");
        String sb2 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(sb2, "toString(...)");
        return sb2;
    }

    public static List sortedList(Object[] array, Comparator comparator) {
        if (array.length != 0) {
            // Sorting a copy leaves the caller's array unchanged; the returned list is backed by
            // that copy. An empty array is wrapped as given.
            array = Arrays.copyOf(array, array.length);
            Intrinsics.checkNotNullExpressionValue(array, "copyOf(...)");
            if (array.length > 1) {
                Arrays.sort(array, comparator);
            }
        }
        List asList = Arrays.asList(array);
        Intrinsics.checkNotNullExpressionValue(asList, "asList(...)");
        return asList;
    }
}
