/*
 * Checks that a Dictionary answers the same right after build and when connected to the file it
 * wrote. It maps each distinct name to the ids added under it and each id to the index position of
 * its name. The test also checks that add works only before build and queries only after it.
 */
package de.cm.osm2po.primitives;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

class DictionaryTest {

    @TempDir
    File dir;

    /**
     * idNames alternates an Integer id and its String name. The dictionary is built straight into
     * file.
     */
    private Dictionary build(File file, Object... idNames) {
        Dictionary d = new Dictionary().create(dir, null);
        for (int i = 0; i < idNames.length; i += 2) {
            d.add((Integer) idNames[i], (String) idNames[i + 1]);
        }
        OutStream os = new OutStreamDisk(file);
        d.build(os);
        os.close();
        return d;
    }

    @Test
    void builtAndConnectedDictionaryAnswerAlike() {
        File file = new File(dir, "dict.2po");
        Dictionary built = build(file, 1, "b", 2, "b", 3, "a", 4, "b", 5, "ab");
        check(built);
        RandomAccessDisk rr = new RandomAccessDisk(file, true);
        Dictionary connected = new Dictionary();
        connected.connect(rr);
        check(connected);
        rr.close();
    }

    private static void check(Dictionary d) {
        // The 5 adds hold 3 distinct names, sorted as a=0, ab=1, b=2. get(id) returns that
        // position: id 4 ("b") gives 2, id 5 ("ab") gives 1, and ids 0 and 6, never added, give
        // null.
        assertEquals(3, d.getIndexSize()); // a, ab, b
        assertEquals(1, d.find("ab"));
        assertArrayEquals(new int[] {1, 2, 4}, d.get("b"));
        assertArrayEquals(new int[] {3}, d.get("a"));
        assertNull(d.get("aa"));
        assertNull(d.get("c"));
        assertArrayEquals(new int[] {2}, d.get(4));
        assertArrayEquals(new int[] {1}, d.get(5));
        assertArrayEquals(new int[] {0}, d.get(3));
        assertNull(d.get(0));
        assertNull(d.get(6));
        assertEquals("ab", d.fetch(1).getKey());
        assertArrayEquals(new int[] {5}, d.fetch(1).getVal());
        // The prefix "a" matches both a and ab, so the ids of both come back: 3 and 5.
        assertArrayEquals(new int[] {3, 5}, d.findByStartsWith("a"));
        assertNull(d.findByStartsWith("x"));
    }

    @Test
    void queriesOnlyAfterBuildAndAddOnlyBefore() {
        Dictionary d = new Dictionary().create(dir, null);
        d.add(1, "a");
        // Every query before build must throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> d.find("a"));
        assertThrows(IllegalStateException.class, () -> d.get("a"));
        assertThrows(IllegalStateException.class, () -> d.get(1));
        Dictionary built = build(new File(dir, "d.2po"), 1, "a");
        assertThrows(IllegalStateException.class, () -> built.add(2, "b"));
    }
}
