/*
 * Tests the graph build that Main runs on the sample network: header counts and the layout of file
 * sections, leaving out wrong-way edges, turn restrictions stored as bit masks per edge,
 * extensions appended after the base graph, the callbacks of a configured interceptor, and the
 * messages for malformed input. Each test builds into the JUnit temp dir, and a test that needs a
 * second build takes a fresh numbered subdirectory from sub(). The helpers write .2po inputs as
 * one type byte followed by serialized Vars, which is the form the build reads back.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.SampleGraph;
import de.cm.osm2po.converter.graph.GraphBuildInterceptor;
import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;
import de.cm.osm2po.model.WaySegment;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphHeader;
import de.cm.osm2po.routing.GraphHeader.ExtensionEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

public class GraphBuilderTest {

    @TempDir
    File dir;

    /**
     * Counts the subdirectories handed out by sub(), so that repeated builds in one test get run0,
     * run1, ... and never share input files.
     */
    private int runs;

    @Test
    void buildsSampleGraphAndCanLeaveOutWrongWays() throws Exception {
        File file = SampleGraph.build(dir);
        GraphHeader h = new GraphHeader(file);
        assertEquals(12, h.getNumberOfSegments());
        assertEquals(26, h.getNumberOfEdges());
        assertEquals(9, h.getNumberOfVertices());
        assertTrue(h.isContainsWrongWays());
        // The file pointers are listed in the order their sections are expected to follow each
        // other in the file, from the end of the header to the end of the base graph.
        long[] p = {h.getHeaderSize(), h.getFptrEdgeEntries(), h.getFptrEdges(), h.getFptrVertexClazzes(),
                h.getFptrVertexCoords(), h.getFptrGeomIndex(), h.getFptrEdgeNameIndex(), h.getFptrBaseEof()};
        assertEquals(p[0], p[1]);
        // The order must be strictly ascending, so each section must start after the previous one
        // and none of them may be empty.
        for (int i = 2; i < p.length; i++) assertTrue(p[i - 1] < p[i], "section " + i);
        assertEquals(9 * 4, p[2] - p[1]); // an int entry per vertex
        assertEquals(9, p[4] - p[3]); // a class byte per vertex
        assertEquals(9 * 8, p[5] - p[4]); // a LatLon per vertex
        // Without extensions nothing follows the base graph, so its end must equal both the
        // header's EOF and the real file length.
        assertEquals(h.getFptrBaseEof(), h.getFptrEof());
        assertEquals(file.length(), h.getFptrEof());
        // The default build keeps 2 wrong-way edges. With excludeWrongWays the segments stay at 12
        // while the edges drop from 26 to 24.
        assertEquals(2, wrongWays(file));

        File other = sub();
        file = SampleGraph.build(other, "graph.build.excludeWrongWays=true");
        h = new GraphHeader(file);
        assertEquals(12, h.getNumberOfSegments());
        assertEquals(24, h.getNumberOfEdges());
        assertFalse(h.isContainsWrongWays());
        assertEquals(0, wrongWays(file));
    }

    private static long wrongWays(File file) {
        // Loads the graph with supportFlags 0 and counts the edge ids that the static
        // Graph.isWrongWay accepts.
        return Arrays.stream(new Graph(file, 0).getEdgeIds()).filter(Graph::isWrongWay).count();
    }

    @Test
    void restrictionsBecomeNoTurnBits() throws Exception {
        Graph g = new Graph(SampleGraph.build(dir), 0);
        int[] src = g.getEdgeSourceIds(), trg = g.getEdgeTargetIds();
        byte[] bits = g.getEdgeNoTurnBits();
        int restricted = 0;
        for (int e = 0; e < bits.length; e++) {
            int via = trg[e];
            // The sample has a no-turn from 3 via 6 and an only-turn from 1 via 4. The bits of
            // every other edge must be 0.
            boolean noTurn = src[e] == 3 && via == 6, onlyTurn = src[e] == 1 && via == 4;
            String turn = src[e] + "->" + via;
            if (!noTurn && !onlyTurn) {
                assertEquals(0, bits[e], turn);
                continue;
            }
            restricted++;
            // Bit k of the incoming edge's byte belongs to the k-th entry of
            // findOutgoingEdges(via). Each via vertex here has exactly 3 outgoing edges.
            int[] out = g.findOutgoingEdges(via);
            assertEquals(3, out.length);
            for (int k = 0; k < out.length; k++) {
                int to = trg[out[k]];
                // no-turn at 6: only 6->9 forbidden; only-turn at 4: all but 4->5 forbidden
                assertEquals(noTurn ? to == 9 : to != 5, (bits[e] >> k & 1) != 0, turn + "->" + to);
            }
        }
        // Exactly 2 edges carry a restriction, so no other edge arriving at 6 or 4 picked up bits.
        assertEquals(2, restricted);
    }

    /**
     * The build creates this bean from the mybean.class key, and the value that get() returns is
     * written as the extension with id 3.
     */
    public static class Bean implements VarBean<VarString> {
        @Override
        public VarString get() {
            return new VarString("from bean");
        }
    }

    @Test
    void appendsExtensionsFromFileAndBeanAndRefusesDuplicates() throws Exception {
        File ex = new File(dir, "ex.bin");
        write(ex, VarString.class, new VarString("from file"));
        // The file extension has no id given and is expected with id 0. The bean entry gives its
        // id after the comma.
        File file = SampleGraph.build(dir, "graph.build.addex.0=" + ex, "graph.build.addex.1=mybean,3",
                "mybean.class=" + Bean.class.getName());
        GraphHeader h = new GraphHeader(file);
        ExtensionEntry[] x = h.getExensions();
        assertEquals(2, x.length);
        String[] vals = {"from file", "from bean"};
        byte[] ids = {0, 3};
        // Extensions must lie back to back, starting at the base EOF and in addex order. Each
        // value is read at its offset, and the read index must then stand exactly at offset plus
        // size.
        long offset = h.getFptrBaseEof();
        RandomAccessDisk ra = new RandomAccessDisk(file, true);
        for (int i = 0; i < x.length; i++) {
            assertEquals(VarTypeDesk.typeIdOf(VarString.class), x[i].getVarType());
            assertEquals(ids[i], x[i].getId());
            assertEquals(offset, x[i].getOffset());
            ra.setReadIndex(offset);
            assertEquals(vals[i], new VarString().readFromStream(ra).toString());
            offset += x[i].getSize();
            assertEquals(offset, ra.getReadIndex());
        }
        ra.close();
        assertEquals(offset, h.getFptrEof());
        assertEquals(offset, file.length());

        // A second extension with the existing id 3 must be refused, and the file must keep both
        // its length and its 2 entries.
        assertThrows(IllegalStateException.class,
                () -> GraphBuilder.addExtension(file, new VarString("again"), (byte) 3));
        assertEquals(offset, file.length());
        assertEquals(2, new GraphHeader(file).getExensions().length);
    }

    /**
     * The builder creates its own instance from the configured class name through the public
     * no-arg constructor, so counts and the closed file are kept in static fields the test can
     * read.
     */
    public static class Counting extends GraphBuildInterceptor {
        // open, way, edge create, reverse edge create, vertex, edge position, close
        static int[] n = new int[7];
        static File closed;

        public Counting() {
        }

        @Override
        public void onOpen(Config config) {
            n[0]++;
        }

        @Override
        public void onWay(SegmentedWay way) {
            n[1]++;
        }

        @Override
        public void onEdgeCreate(Edge edge, int segmentIdx, boolean reverse) {
            n[reverse ? 3 : 2]++;
        }

        @Override
        public void onVertex(Vertex vertex) {
            n[4]++;
        }

        @Override
        public void onEdgePosition(int edgeIdx, Edge edge) {
            // Adds 1 only while edgeIdx equals the number of calls so far, and 1000 otherwise. A
            // final count of 26 therefore proves the positions came as 0, 1, ..., 25.
            n[5] += edgeIdx == n[5] ? 1 : 1000; // in file order
        }

        @Override
        public void onClose(File graphFile) {
            n[6]++;
            closed = graphFile;
        }
    }

    @Test
    void configuredInterceptorSeesEveryStep() throws Exception {
        // Resets the static counters, which would otherwise carry over from any earlier build in
        // the same JVM.
        Counting.n = new int[7];
        File file = SampleGraph.build(dir, "graph.build.interceptor.class=" + Counting.class.getName());
        // Expects 1 open, 6 ways, 12 forward and 12 reverse edge creations (one per segment each),
        // 9 vertices, 26 edge positions and 1 close.
        assertArrayEquals(new int[] {1, 6, 12, 12, 9, 26, 1}, Counting.n);
        assertEquals(file, Counting.closed);
    }

    @Test
    void badInputsFailWithBuilderMessage() {
        // Cases: a segment id 2 where 1 is expected, vertex ids 1 and 3 for only two vertices, and
        // each input file headed by the other file's type id.
        assertEquals("SegmentId 1 not in sequence", fail(2, 2, SegmentedWay.class, Vertex.class));
        assertEquals("Number of Vertices does not match highest VertexId",
                fail(1, 3, SegmentedWay.class, Vertex.class));
        assertEquals("Unexpected VarType " + VarTypeDesk.typeIdOf(Vertex.class),
                fail(1, 2, Vertex.class, Vertex.class));
        assertEquals("Unexpected VarType " + VarTypeDesk.typeIdOf(SegmentedWay.class),
                fail(1, 2, SegmentedWay.class, SegmentedWay.class));
    }

    /** One way of one segment 1->2 and two vertices 1 and vertexId, each file headed by its type. */
    private String fail(int segmentId, int vertexId, Class<?> waysType, Class<?> verticesType) {
        File d = sub();
        // Two points 0.01 degrees of longitude apart, one for each vertex of the single segment.
        LatLon a = new LatLon(52.5f, 13.4f), b = new LatLon(52.5f, 13.41f);
        write(new File(d, "sw_all.2po"), waysType, new SegmentedWay(1, new VarString("A"), (byte) 11, 50, false,
                new LatLons(a, b), new WaySegment[] {new WaySegment(segmentId, 1, 2, 1)}));
        write(new File(d, "sv_all.2po"), verticesType,
                new Vertex(1, coord(a), (byte) 0, null), new Vertex(vertexId, coord(b), (byte) 0, null));
        // The run must fail with a RuntimeException, and its message is returned for comparison.
        return assertThrows(RuntimeException.class,
                () -> Main.main(new String[] {"workDir=" + d, "prefix=t"})).getMessage();
    }

    private File sub() {
        File d = new File(dir, "run" + runs++);
        assertTrue(d.mkdir());
        return d;
    }

    private static long coord(LatLon p) {
        // Packs the lat bits into the high word and the lon bits into the low word. The mask keeps
        // a lon with its sign bit set from sign-extending over the lat; for example, bits
        // 0x80000000 would otherwise fill the upper 32 bits with ones.
        return (long) Float.floatToIntBits(p.getLat()) << 32 | Float.floatToIntBits(p.getLon()) & 0xFFFFFFFFL;
    }

    private static void write(File file, Class<?> type, Var<?>... vars) {
        OutStream os = new OutStreamDisk(file);
        // The leading type byte is what the build checks to report an unexpected VarType.
        os.writeByte(VarTypeDesk.typeIdOf(type));
        for (Var<?> v : vars) v.writeToStream(os);
        os.close();
    }
}
