/*
 * Unit tests for helpers that need no activity. ParcelSections marks numbered sections in a Parcel
 * and finds them again. Converter turns strings into URL segments and bytes into hex. The rest
 * cover the collection and set helpers, ButtonSpec equality and LastModifiedComparator ordering.
 */
package com.priderio.app;

import static org.junit.Assert.*;

import android.os.Parcel;

import app.crashreport.Converter;
import app.crashreport.LastModifiedComparator;

import collections.CollectionUtils;
import collections.SetUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lang.ButtonSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import parcel.ParcelSections;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void sectionsAreFoundAgainInRisingOrder() {
        // The writer marks ids 1 to 12, each followed by one int. After a rewind, a fresh reader
        // finds every id in the same rising order, with its int right after it.
        Parcel parcel = Parcel.obtain();
        ParcelSections writer = new ParcelSections(parcel);
        for (int id = 1; id <= 12; id++) {
            writer.setOutputField(id);
            parcel.writeInt(id * 10);
        }
        parcel.setDataPosition(0);
        ParcelSections reader = new ParcelSections(parcel);
        for (int id = 1; id <= 12; id++) {
            assertTrue("section " + id, reader.readField(id));
            assertEquals(id * 10, parcel.readInt());
        }
    }

    @Test
    public void anIdBetweenTwoSectionsIsAbsentAndTheSubParcelEndsWithItsSection() {
        Parcel parcel = Parcel.obtain();
        ParcelSections writer = new ParcelSections(parcel);
        // Sections 9, 11 and 12 are written, and 12 carries no payload after its mark.
        writer.setOutputField(9);
        parcel.writeInt(90);
        writer.setOutputField(11);
        parcel.writeInt(110);
        writer.setOutputField(12);
        parcel.setDataPosition(0);
        ParcelSections reader = new ParcelSections(parcel);
        // Before any section is read, a sub-parcel reaches to the end of the data.
        assertEquals(parcel.dataSize(), reader.createSubParcel().endPos);
        assertTrue(reader.readField(9));
        // After section 9 is read, a sub-parcel starts at the current position, ends at the
        // reader's readPos and shares its readCache.
        ParcelSections sub = reader.createSubParcel();
        assertEquals(parcel.dataPosition(), sub.startPos);
        assertEquals(reader.readPos, sub.endPos);
        assertSame(reader.readCache, sub.readCache);
        // Id 10 falls between 9 and 11, so it is reported absent without skipping past 11, which
        // is still found with its 110.
        assertFalse(reader.readField(10));
        assertTrue(reader.readField(11));
        assertEquals(110, parcel.readInt());
    }

    @Test
    public void converterEncodesUrlSegmentsWithPercent20AndFormatsBytesAsHex() throws Exception {
        // Mode 0 percent-encodes spaces as %20 and also encodes + and /, so "a  b+c/d " becomes
        // a%20%20b%2Bc%2Fd%20. Mode 1 gives two lowercase hex digits per byte: -1 gives ff and 10
        // gives 0a.
        assertEquals("a%20%20b%2Bc%2Fd%20", new Converter(0).convert("a  b+c/d "));
        assertEquals("plain", new Converter(0).convert("plain"));
        assertEquals("ff", new Converter(1).convert((byte) -1));
        assertEquals("0a", new Converter(1).convert((byte) 10));
    }

    @Test
    public void collectionHelpersJoinBytesAndSortACopy() throws Exception {
        // joinBytes concatenates each byte's hex, so 0, -1 and 16 give 00, ff and 10. An empty
        // array gives an empty string.
        assertEquals("00ff10", CollectionUtils.joinBytes(new byte[] {0, -1, 16}, new Converter(1)));
        assertEquals("", CollectionUtils.joinBytes(new byte[0], new Converter(1)));
        Integer[] numbers = {3, 1, 2};
        // sortedList sorts a copy. The array stays 3, 1, 2, and the returned list refuses add.
        List sorted = CollectionUtils.sortedList(numbers, Collections.reverseOrder());
        assertEquals(Arrays.asList(3, 2, 1), sorted);
        assertArrayEquals(new Integer[] {3, 1, 2}, numbers);
        assertThrows(UnsupportedOperationException.class, () -> sorted.add(4));
    }

    @Test
    public void setContainsRefusesANullSet() {
        assertTrue(SetUtils.contains(Collections.singleton("a"), "a"));
        assertFalse(SetUtils.contains(Collections.singleton("a"), "b"));
        // A null set throws instead of counting as a set without the element.
        assertThrows(NullPointerException.class, () -> SetUtils.contains(null, "a"));
    }

    @Test
    public void buttonSpecsAreEqualWhenLabelAndActionAre() {
        Object action = new Object();
        assertEquals(new ButtonSpec("Sair", action), new ButtonSpec("Sair", action));
        assertEquals(new ButtonSpec("Sair", action).hashCode(), new ButtonSpec("Sair", action).hashCode());
        // Equality compares label and action, and two specs with null for both are equal. A
        // different action object makes specs unequal even when the label is the same.
        assertEquals(new ButtonSpec(null, null), new ButtonSpec(null, null));
        assertNotEquals(new ButtonSpec("Sair", action), new ButtonSpec("Sair", new Object()));
        assertNotEquals(new ButtonSpec("Sair", action), new ButtonSpec("Cancelar", action));
    }

    @Test
    public void filesSortOldestFirstWithMissingOnesFirst() throws Exception {
        File newer = temp.newFile("a");
        File older = temp.newFile("b");
        newer.setLastModified(20_000);
        older.setLastModified(10_000);
        // A file that does not exist sorts before both existing ones. The others go by
        // modification time, 10000 before 20000. Comparing a file with itself gives 0.
        File missing = new File(temp.getRoot(), "gone");
        File[] files = {newer, missing, older};
        Arrays.sort(files, new LastModifiedComparator(0));
        assertArrayEquals(new File[] {missing, older, newer}, files);
        assertEquals(0, new LastModifiedComparator(1).compare(older, older));
    }
}
