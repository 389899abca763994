/*
 * Converts a value for use in text, with the conversion fixed by the kind chosen at construction.
 */
package app.crashreport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kotlin.text.StringsKt;

public final class Converter {
    public final int kind;

    public Converter(int i) {
        this.kind = i;
    }

    /** 0: codifica para URL com espaços como %20; demais: byte em dois dígitos hexadecimais. */
    public final Object convert(Object obj) throws UnsupportedEncodingException {
        switch (this.kind) {
            case 0: {
                String encoded = URLEncoder.encode((String) obj, "UTF-8");
                // URLEncoder writes a space as + and a literal plus as %2B, so every + left here
                // stands for a space; with none, the string is returned unchanged.
                int plusIndex = StringsKt.indexOf(encoded, "+", 0, false);
                if (plusIndex < 0) {
                    return encoded;
                }
                // Two extra characters of room; each replacement grows the text by two, so the
                // builder may still expand.
                int capacity = encoded.length() + 2;
                if (capacity < 0) {
                    throw new OutOfMemoryError();
                }
                StringBuilder builder = new StringBuilder(capacity);
                int start = 0;
                do {
                    // Copies the text up to the +, then %20; for example "a b c" encodes to a+b+c
                    // and ends as a%20b%20c.
                    builder.append(encoded, start, plusIndex).append("%20");
                    start = plusIndex + 1;
                    if (plusIndex >= encoded.length()) {
                        break;
                    }
                    plusIndex = StringsKt.indexOf(encoded, "+", start, false);
                } while (plusIndex > 0);
                return builder.append(encoded, start, encoded.length()).toString();
            }
            case 1: {
                // Byte 10 gives 0a; a negative byte such as -1 is shown unsigned, as ff.
                return String.format("%02x", (Byte) obj);
            }
            default: {
                return String.format("%02x", (Byte) obj);
            }
        }
    }
}
