/*
 * Checks that GraphHeader writes a fixed-size block and reads it back. The write helper puts an
 * int trailer right after the header, so finding that trailer right after readFromStream proves
 * the reader skips the padding up to the header size. Other tests cover the extension table,
 * refused sizes, duplicate and overflowing extensions, and files whose leading ints do not match.
 */
package de.cm.osm2po.routing;

import static org.junit.jupiter.api.Assertions.*;

import de.cm.osm2po.Version;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IntFloatHashMap;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.GraphHeader.ExtensionEntry;
import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GraphHeaderTest {

    @TempDir
    File dir;

    /**
     * The nanoTime suffix keeps several files in one test apart, and the trailer marks where a
     * reader must stop.
     */
    private File write(GraphHeader h, int trailer) {
        File f = new File(dir, "g" + System.nanoTime());
        OutStream out = new OutStreamDisk(f);
        h.writeToStream(out);
        out.writeInt(trailer);
        out.close();
        return f;
    }

    @Test
    void roundTrip() throws Exception {
        GraphHeader h = new GraphHeader(600);
        h.setId(42);
        h.setContainsWrongWays(true);
        h.setNumberOfSegments(1);
        h.setNumberOfEdges(2);
        h.setNumberOfVertices(3);
        h.setFptrGeomIndex(10L);
        h.setFptrEdgeNameIndex(11L);
        h.setFptrVertexCoords(12L);
        h.setFptrVertexClazzes(13L);
        h.setFptrEdgeEntries(14L);
        h.setFptrEdges(15L);
        h.setFptrBaseEof(16L);
        // 1L << 40 here, and 5_000_000_000L below, lie beyond int range, so they prove that
        // pointers and extension sizes keep all 64 bits.
        h.setFptrEof(1L << 40);
        h.addExtension(VarString.class, (byte) 1, 100L, 200L);
        h.addExtension(IntFloatHashMap.class, (byte) 1, 300L, 5_000_000_000L);
        h.addExtension(VarString.class, (byte) 2, 400L, 0L);
        File f = write(h, 0xCAFE);
        // 604 bytes are 600 of header, padding included, plus the 4-byte trailer.
        assertEquals(600 + 4, f.length());
        InStream in = new InStreamDisk(f);
        new GraphHeader().readFromStream(in);
        assertEquals(0xCAFE, in.readInt()); // padding skipped
        in.close();

        GraphHeader r = new GraphHeader(f);
        assertEquals(600, r.getHeaderSize());
        assertEquals(Version.getVersion(), r.getVersion());
        assertEquals(42, r.getId());
        assertTrue(r.isContainsWrongWays());
        assertEquals(1, r.getNumberOfSegments());
        assertEquals(2, r.getNumberOfEdges());
        assertEquals(3, r.getNumberOfVertices());
        long[] ptrs = {r.getFptrGeomIndex(), r.getFptrEdgeNameIndex(), r.getFptrVertexCoords(),
            r.getFptrVertexClazzes(), r.getFptrEdgeEntries(), r.getFptrEdges(), r.getFptrBaseEof(), r.getFptrEof()};
        assertArrayEquals(new long[] {10, 11, 12, 13, 14, 15, 16, 1L << 40}, ptrs);
        // Entries come back in the order they were added: index 1 is the IntFloatHashMap entry and
        // index 2 is the second VarString entry.
        ExtensionEntry[] ext = r.getExensions();
        assertEquals(3, ext.length);
        assertEquals(VarTypeDesk.typeIdOf(IntFloatHashMap.class), ext[1].getVarType());
        assertEquals(1, ext[1].getId());
        assertEquals(300L, ext[1].getOffset());
        assertEquals(5_000_000_000L, ext[1].getSize());
        assertEquals(VarTypeDesk.typeIdOf(VarString.class), ext[2].getVarType());
        assertEquals(2, ext[2].getId());
        assertTrue(r.isExtensionExist(VarString.class, (byte) 2));
        // Existence is checked by the pair of type and id: VarString id 2 exists, but
        // IntFloatHashMap has only id 1.
        assertFalse(r.isExtensionExist(IntFloatHashMap.class, (byte) 2));

        // A header from the default constructor fills HEADER_SIZE_DEFAULT bytes and has an empty
        // extension array, not a null one.
        File fd = write(new GraphHeader(), 0);
        assertEquals(GraphHeader.HEADER_SIZE_DEFAULT + 4, fd.length());
        GraphHeader rd = new GraphHeader(fd);
        assertEquals(0, rd.getExensions().length);
    }

    @Test
    void refusesBadSizesTypesAndDuplicates() {
        assertThrows(IllegalArgumentException.class, () -> new GraphHeader(100));
        GraphHeader h = new GraphHeader(512);
        h.addExtension(VarString.class, (byte) 7, 0L, 0L);
        // The same type and id are refused a second time even with a new offset and size.
        assertThrows(IllegalStateException.class, () -> h.addExtension(VarString.class, (byte) 7, 1L, 1L));
        // Ids 7 to 28 make 22 entries, which still fit in 512 bytes. Id 29 makes 23, and only the
        // write fails, not the add.
        for (int i = 8; i < 29; i++) h.addExtension(VarString.class, (byte) i, 0L, 0L);
        assertEquals(512 + 4, write(h, 0).length()); // 22 entries fit in 512 bytes
        h.addExtension(VarString.class, (byte) 29, 0L, 0L);
        Exception e = assertThrows(IllegalStateException.class, () -> write(h, 0));
        assertTrue(e.getMessage().startsWith("Too many Extensions"), e.getMessage());
    }

    @Test
    void refusesForeignFiles() {
        File other = new File(dir, "other");
        OutStream out = new OutStreamDisk(other);
        out.writeInt(0x1A2B3C4E);
        out.writeInt(22);
        out.close();
        // A file whose first int differs from the one in the second file is rejected as no graph
        // file at all.
        Exception e = assertThrows(RuntimeException.class, () -> new GraphHeader(other));
        assertEquals("No osm2po-GraphFile", e.getMessage());

        File old = new File(dir, "old");
        out = new OutStreamDisk(old);
        out.writeInt(0x1A2B3C4D);
        out.writeInt(21);
        out.close();
        // Here the leading int passes that check, and the int after it makes the file
        // incompatible.
        e = assertThrows(RuntimeException.class, () -> new GraphHeader(old));
        assertTrue(e.getMessage().startsWith("Incompatible GraphFile"), e.getMessage());
    }
}
