/*
 * Tests IndexSeqOpt, which stores a value that repeats the one pushed just before it only once but
 * still gives every push its own position, and reads the block back through IndexOpt connected to
 * the written file. It also tests VarMergeSorter, which sorts 11 entries with 3 as its size
 * argument, must merge them stably, must give the same order on a second iteration, and must leave
 * no files in dir after clear.
 */
package de.cm.osm2po.primitives;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class IndexAndSorterTest {

    @TempDir
    File dir;

    @Test
    void seqOptStoresRepeatsOnceAndKeepsEveryPosition() {
        String[] vals = {"x", "x", "y", "y", "y", "x", ""};
        IndexSeqOpt<VarString> index = new IndexSeqOpt<>();
        index.create(dir, null);
        for (int i = 0; i < vals.length; i++) {
            // push returns consecutive positions starting at 0.
            assertEquals(i, index.push(new VarString(vals[i])));
        }
        File file = new File(dir, "idx.2po");
        OutStream os = new OutStreamDisk(file);
        // The index is built at file offset 1, which is why the connected reader later starts at
        // read index 1.
        os.writeByte((byte) 9); // the block need not start at 0
        index.build(os);
        os.close();
        // data holds x, y, x, "" once each: 2 + 2 + 2 + 1 bytes
        assertEquals(1 + 4 + 8 * vals.length + 7, file.length());
        check(index, vals);

        RandomAccessDisk rr = new RandomAccessDisk(file, true);
        rr.setReadIndex(1);
        Index<VarString> connected = new IndexOpt<>();
        connected.connect(rr);
        check(connected, vals);
        rr.close();
    }

    private static void check(Index<VarString> index, String[] vals) {
        assertEquals(vals.length, index.getIndexSize());
        VarString holder = new VarString();
        // Fetches in reverse order, so a correct result cannot come from sequential reading.
        // Positions -1 and size are outside and must give null.
        for (int i = vals.length - 1; i >= 0; i--) {
            assertEquals(vals[i], index.fetch(i, holder).toString());
        }
        assertNull(index.fetch(-1, holder));
        assertNull(index.fetch(vals.length, holder));
    }

    @Test
    void sorterMergesSpilledRunsStablyAndRepeatably() {
        // With 11 entries and 3 as the size argument, the sorter must merge several parts into one
        // order.
        VarMergeSorter<VarStringInts> sorter = new VarMergeSorter<>(VarStringInts.class, 3, dir);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // i*7%4 for i = 0..10 gives 0,3,2,1,0,3,2,1,0,3,2, so the keys are
            // a,d,c,b,a,d,c,b,a,d,c and each key comes with its insertion number.
            String key = String.valueOf((char) ('a' + i * 7 % 4));
            sorter.add(new VarStringInts(key, new int[] {i}));
            expected.add(key + i);
        }
        // Sorting by key alone keeps the insertion order within a key, for example a0, a4, a8, b3,
        // b7.
        expected.sort(Comparator.comparing(s -> s.charAt(0))); // stable
        assertEquals(expected, list(sorter));
        assertEquals(expected, list(sorter));

        sorter.clear();
        assertTrue(list(sorter).isEmpty());
        // clear must delete every file the sorter spilled into dir.
        assertEquals(0, dir.listFiles().length);
    }

    private static List<String> list(VarMergeSorter<VarStringInts> sorter) {
        List<String> out = new ArrayList<>();
        for (VarStringInts kv : sorter) {
            out.add(kv.getKey() + kv.getVal()[0]);
        }
        return out;
    }
}
