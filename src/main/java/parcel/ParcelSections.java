package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;
import androidx.versionedparcelable.VersionedParcel;

/**
 * Reads and writes a parcel as a run of sections. Each section starts with an int length and an
 * int id, and the length counts from the section start, header included.
 */
public final class ParcelSections extends VersionedParcel {
    public final Parcel parcel;
    public final int startPos;
    public final int endPos;
    public int readPos;
    public final String prefix;

    public final SparseIntArray offsets = new SparseIntArray();
    public int sectionKey = -1;
    public int sectionTag = -1;

    public ParcelSections(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
             new ArrayMap(), new ArrayMap(), new ArrayMap());
    }

    public ParcelSections(Parcel parcel, int startPos, int endPos, String prefix,
                   ArrayMap readCache, ArrayMap writeCache, ArrayMap parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.parcel = parcel;
        this.startPos = startPos;
        this.endPos = endPos;
        readPos = startPos;
        this.prefix = prefix;
    }

    /** Sub-parcel from the current position up to the end of the current section. */
    @Override
    public final ParcelSections createSubParcel() {
        Parcel p = parcel;
        int sPos = p.dataPosition();
        int ePos = readPos;
        // Before any section has been read, readPos still equals startPos, so the sub-parcel runs
        // to this parcel's end instead.
        if (ePos == startPos)
            ePos = endPos;
        // Each nesting level adds two spaces to the prefix. The child shares the same three stores
        // as its parent.
        String pfx = prefix + "  ";
        return new ParcelSections(p, sPos, ePos, pfx, readCache, writeCache, parcelizerCache);
    }

    /** Walks section by section until the given id is found. */
    @Override
    public final boolean readField(int tag) {
        while (true) {
            if (readPos >= endPos)
                return sectionTag == tag;
            if (sectionTag == tag)
                return true;
            // Sections are written in rising id order, so passing the id means it is absent.
            if (sectionTag > tag)
                return false;
            Parcel p = parcel;
            p.setDataPosition(readPos);
            int sectionPos = p.readInt();
            sectionTag = p.readInt();
            // The length is relative to the section start, so a header at 100 with length 40 puts
            // the next section at 140.
            readPos = sectionPos + readPos;
        }
    }

    /** Closes the previous section by writing its length, then opens one for the given id. */
    @Override
    public final void setOutputField(int tag) {
        int key = sectionKey;
        SparseIntArray sectionOffsets = offsets;
        Parcel p = parcel;
        // A key of -1 means no section is open yet, so the first call only opens one.
        if (key >= 0) {
            int lastOffset = sectionOffsets.get(key);
            int pos = p.dataPosition();
            p.setDataPosition(lastOffset);
            // Back-patches the length placeholder. A section opened at 100 and closed at 140 gets
            // 40, header included.
            p.writeInt(pos - lastOffset);
            p.setDataPosition(pos);
        }
        sectionKey = tag;
        // The 0 written next is that placeholder, and its position is remembered under the id.
        sectionOffsets.put(tag, p.dataPosition());
        p.writeInt(0);
        p.writeInt(tag);
    }
}
