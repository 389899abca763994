package i;

import androidx.collection.ArrayMap;

/**
 * Stand-in for the base of a versioned parcel (no served package has it in this form): the three
 * caches it shares with its children, and the section calls that a subclass provides.
 */
public abstract class b_2 {
    public final ArrayMap a;
    public final ArrayMap b;
    public final ArrayMap c;

    public b_2(ArrayMap a, ArrayMap b, ArrayMap c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    /** The sub-parcel of the current section. */
    public abstract b_2 a();

    /** Moves to the section with this id; false when there is none. */
    public abstract boolean e(int id);

    /** Starts the section with this id. */
    public abstract void h(int id);
}
