/*
 * Both kind values compare the same way, so the kind chosen at construction does not change the
 * order.
 */
package app.crashreport;

import java.io.File;
import java.util.Comparator;

/** Ordena arquivos pela data de modificação, do mais antigo ao mais novo. */
public final class LastModifiedComparator implements Comparator {
    public final int kind;

    public LastModifiedComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0: {
                Long first = ((File) obj).lastModified();
                Long second = ((File) obj2).lastModified();
                // compareTo gives the sign: a file modified at 1000 ms sorts before one modified
                // at 2000 ms.
                return first == second ? 0 : first.compareTo(second);
            }
            default: {
                Long first = ((File) obj).lastModified();
                Long second = ((File) obj2).lastModified();
                return first == second ? 0 : first.compareTo(second);
            }
        }
    }
}
