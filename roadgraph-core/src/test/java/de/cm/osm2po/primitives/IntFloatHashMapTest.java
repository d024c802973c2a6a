/*
 * Tests IntFloatHashMap: NaN as the result of get and remove for absent keys, chained buckets
 * where keys that differ by the hash size collide, reuse of a freed slot, rehashing until no
 * longer needed without losing entries, and a stream round trip that replaces what the reading map
 * held before.
 */
package de.cm.osm2po.primitives;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntFloatHashMapTest {

    @Test
    void putGetContainsRemove() {
        IntFloatHashMap m = new IntFloatHashMap(4);
        // An absent key reads as NaN, not 0.
        assertTrue(Float.isNaN(m.get(7)));
        m.put(7, 1.5f);
        m.put(-3, 2f);
        m.put(7, 3f); // overwrite
        m.put(7 + 4096, 4f); // same bucket as 7
        // Overwriting key 7 must not add an entry, so 3 keys remain.
        assertEquals(3, m.getSize());
        assertEquals(3f, m.get(7));
        assertEquals(2f, m.get(-3));
        assertEquals(4f, m.get(7 + 4096));
        assertTrue(m.contains(-3));
        assertFalse(m.contains(8));
        assertTrue(Float.isNaN(m.remove(8)));
        // Removing the head of the chain must keep 7+4096, which shares its bucket, reachable.
        assertEquals(3f, m.remove(7)); // head of a chain
        assertFalse(m.contains(7));
        assertEquals(4f, m.get(7 + 4096));
        assertEquals(2, m.getSize());
        int[] keys = m.getKeys();
        Arrays.sort(keys);
        assertArrayEquals(new int[] {-3, 7 + 4096}, keys);
    }

    @Test
    void removedSlotIsReused() {
        IntFloatHashMap m = new IntFloatHashMap(4);
        // Keys 1..4 fill slots 0..3 in that order, and getKeys lists the keys in slot order.
        for (int k = 1; k <= 4; k++) m.put(k, k);
        m.remove(2);
        m.put(9, 9f);
        // freed slot 1 is reused
        assertArrayEquals(new int[] {1, 9, 3, 4}, m.getKeys());
        assertEquals(9f, m.get(9));
        assertTrue(Float.isNaN(m.get(2)));
    }

    @Test
    void rehashKeepsAllEntries() {
        IntFloatHashMap m = new IntFloatHashMap(2); // 8 buckets
        int hashSize = m.getHashSize();
        // 40 keys that differ by the hash size all chain in bucket 3, and one more key goes to
        // bucket 5.
        for (int i = 0; i < 40; i++) m.put(3 + i * hashSize, i); // all in bucket 3
        m.put(5, -1f);
        // Removing before the rehash checks that a removed key does not come back when the entries
        // are moved.
        m.remove(3 + 7 * hashSize);
        assertTrue(m.isRehashNeeded());
        while (m.isRehashNeeded()) m.rehash();
        // Rehashing repeatedly must end with 8 times the starting hash size, and the 39 kept keys
        // plus key 5 must all survive.
        assertEquals(8 * hashSize, m.getHashSize());
        assertEquals(40, m.getSize());
        for (int i = 0; i < 40; i++) {
            assertEquals(i != 7, m.contains(3 + i * hashSize), "key " + i);
            if (i != 7) assertEquals(i, m.get(3 + i * hashSize));
        }
        assertEquals(-1f, m.get(5));
        assertEquals(39, m.remove(3 + 39 * hashSize));
        assertFalse(m.contains(3 + 39 * hashSize));
    }

    @Test
    void streamRoundTrip(@TempDir File dir) {
        IntFloatHashMap m = new IntFloatHashMap(8);
        // Keys i*31 for i = -50..49 with values i/4. Removing key 0 leaves 99 entries.
        for (int i = -50; i < 50; i++) m.put(i * 31, i / 4f);
        m.remove(0);
        File f = new File(dir, "m.bin");
        OutStream out = new OutStreamDisk(f);
        m.writeToStream(out);
        out.close();
        IntFloatHashMap r = new IntFloatHashMap();
        // The map holds an entry before reading, and after readFromStream only the written entries
        // may remain.
        r.put(12345, 1f);
        InStream in = new InStreamDisk(f);
        r.readFromStream(in);
        // Reading must consume exactly the bytes that writeToStream produced.
        assertTrue(in.isEof());
        in.close();
        assertEquals(99, r.getSize());
        assertFalse(r.contains(12345));
        assertFalse(r.contains(0));
        for (int i = -50; i < 50; i++) if (i != 0) assertEquals(i / 4f, r.get(i * 31));
    }

    @Test
    void emptyMapReadBackAcceptsPut(@TempDir File dir) {
        File f = new File(dir, "e.bin");
        OutStream out = new OutStreamDisk(f);
        new IntFloatHashMap().writeToStream(out);
        out.close();
        InStream in = new InStreamDisk(f);
        IntFloatHashMap r = new IntFloatHashMap().readFromStream(in);
        in.close();
        r.put(1, 2f);
        assertEquals(2f, r.get(1));
    }
}
