package androidx.versionedparcelable;

import androidx.collection.ArrayMap;

/**
 * Stand-in for the base of a versioned parcel (no served package has it in this form): the three
 * caches it shares with its children, and the field calls that a subclass provides.
 */
public abstract class VersionedParcel {
    public final ArrayMap readCache;
    public final ArrayMap writeCache;
    public final ArrayMap parcelizerCache;

    public VersionedParcel(ArrayMap readCache, ArrayMap writeCache, ArrayMap parcelizerCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.parcelizerCache = parcelizerCache;
    }

    /** The sub-parcel of the current field. */
    public abstract VersionedParcel createSubParcel();

    /** Moves to the field with this id; false when there is none. */
    public abstract boolean readField(int fieldId);

    /** Starts the field with this id. */
    public abstract void setOutputField(int fieldId);
}
