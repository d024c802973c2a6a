package de.cm.osm2po.routing;

import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.primitives.RandomAccessDisk;

import java.io.File;
import java.util.Arrays;

/**
 * The routing graph, loaded from a graph file written by the GraphBuilder. Arrays indexed by
 * vertex id have nVertices + 1 slots (slot 0 is unused); arrays indexed by edge index hold every
 * edge of the file in file order, the two sentinel edges included.
 */
public class Graph implements AbstractGraph {

    /** Loads the vertex coordinates, needed e.g. for A*. */
    public static final int SUPPORT_LATLON = 1;

    /** Computes the reverse edge order, needed by the BidiVertexRouter. */
    public static final int SUPPORT_REVERSE = 8;

    /**
     * Bit set of SUPPORT_LATLON (1) and SUPPORT_REVERSE (8). Flags combine, e.g. 9 loads both.
     */
    private final int supportFlags;

    private int[] edgeIds, edgeEntries, edgeSourceIds, edgeTargetIds;
    private byte[] edgeNoTurnBits, vertexClazzes;
    private float[] edgeCostsKm, edgeCostsH, lats, lons;
    private int[] edgeIdxsR, edgeEntriesR;
    private byte[] edgeNoTurnBitsR;

    public Graph(File graphFile, int supportFlags) {
        this.supportFlags = supportFlags;
        GraphHeader header;
        try {
            // The checked exception from reading the header is rethrown unchecked.
            header = new GraphHeader(graphFile);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        int nVertices = header.getNumberOfVertices();
        int nEdges = header.getNumberOfEdges();
        RandomAccessDisk ra = new RandomAccessDisk(graphFile, true);

        // Each section is located through its header pointer, so the read order here need not
        // follow the file layout.
        ra.setReadIndex(header.getFptrEdgeEntries());
        edgeEntries = new int[nVertices + 1];
        for (int v = 1; v <= nVertices; v++) edgeEntries[v] = ra.readInt();

        ra.setReadIndex(header.getFptrEdges());
        edgeIds = new int[nEdges];
        edgeSourceIds = new int[nEdges];
        edgeTargetIds = new int[nEdges];
        edgeNoTurnBits = new byte[nEdges];
        edgeCostsKm = new float[nEdges];
        edgeCostsH = new float[nEdges];
        // One Edge instance is reused for every record. Its values are copied out before the next
        // read.
        Edge edge = new Edge();
        for (int i = 0; i < nEdges; i++) {
            edge.readFromStream(ra);
            edgeIds[i] = edge.getId();
            edgeSourceIds[i] = edge.getSourceId();
            edgeTargetIds[i] = edge.getTargetId();
            edgeNoTurnBits[i] = edge.getNoTurnBits();
            edgeCostsKm[i] = edge.getKm();
            edgeCostsH[i] = edge.getH();
        }

        ra.setReadIndex(header.getFptrVertexClazzes());
        vertexClazzes = new byte[nVertices + 1];
        for (int v = 1; v <= nVertices; v++) vertexClazzes[v] = ra.readByte();

        // Without SUPPORT_LATLON, lats and lons stay null.
        if (isSupported(SUPPORT_LATLON)) {
            ra.setReadIndex(header.getFptrVertexCoords());
            lats = new float[nVertices + 1];
            lons = new float[nVertices + 1];
            LatLon latLon = new LatLon();
            for (int v = 1; v <= nVertices; v++) {
                latLon.readFromStream(ra);
                lats[v] = latLon.getLat();
                lons[v] = latLon.getLon();
            }
        }
        // initReverse works only on the loaded arrays, so the file can be closed first.
        ra.close();

        if (isSupported(SUPPORT_REVERSE)) {
            initReverse(nVertices);
        }
    }

    /**
     * Orders the edge indexes by target id. Both sentinels have target 0, so they come first: a
     * vertex without incoming edges points at position 0, and the closing entry (edge 0 again)
     * ends the run of the highest target id.
     */
    private void initReverse(int nVertices) {
        int nEdges = edgeIds.length;
        long[] packed = new long[nEdges];
        // Target id goes in the high 32 bits and edge index in the low 32, so the sort orders by
        // target, then by index. Target 3 with index 7 packs to 12884901895.
        for (int i = 0; i < nEdges; i++) packed[i] = ((long) edgeTargetIds[i] << 32) | i;
        Arrays.sort(packed);
        edgeIdxsR = new int[nEdges + 1];
        edgeEntriesR = new int[nVertices + 1];
        // Walking positions downward leaves edgeEntriesR[t] at the lowest position for target t,
        // which is the start of its run. Vertices without incoming edges keep 0.
        for (int pos = nEdges - 1; pos >= 0; pos--) {
            edgeIdxsR[pos] = (int) packed[pos];
            edgeEntriesR[edgeTargetIds[edgeIdxsR[pos]]] = pos;
        }

        // Forward bit j of an incoming edge forbids the j-th outgoing edge; reverse bit k of that
        // outgoing edge forbids having arrived over the k-th incoming edge.
        edgeNoTurnBitsR = new byte[nEdges];
        for (int v = 1; v <= nVertices; v++) {
            // At most 8 incoming edges per vertex get reverse bits, one per bit of a byte.
            for (int k = 0, pos = edgeEntriesR[v]; k < 8 && edgeTargetIds[edgeIdxsR[pos]] == v; k++, pos++) {
                // Masking with 0xFF stops sign extension of the byte.
                int noTurnBits = edgeNoTurnBits[edgeIdxsR[pos]] & 0xFF;
                for (int j = 0, out = edgeEntries[v]; noTurnBits != 0 && edgeSourceIds[out] == v; j++, out++) {
                    if ((noTurnBits & (1 << j)) != 0) edgeNoTurnBitsR[out] |= (byte) (1 << k);
                }
            }
        }
    }

    public boolean isSupported(int supportFlag) {
        return (supportFlags & supportFlag) != 0;
    }

    /**
     * An edge is wrong way when it runs against a one-way: its sign bit is set and bit 0 clear.
     */
    public static boolean isWrongWay(int edgeId) {
        // E.g. 0x80000000 is wrong way, while 0x80000001 and every non-negative id are not.
        return (edgeId & 0x80000001) == 0x80000000;
    }

    /**
     * @return the indexes of the edges leaving vertexId
     */
    public int[] findOutgoingEdges(int vertexId) {
        // The scan stops at the first edge with another source, so the edge arrays must hold such
        // an edge after each vertex's run. A vertex with no outgoing edges yields an empty array.
        int from = edgeEntries[vertexId], to = from;
        while (edgeSourceIds[to] == vertexId) to++;
        int[] edgeIdxs = new int[to - from];
        for (int i = 0; i < edgeIdxs.length; i++) edgeIdxs[i] = from + i;
        return edgeIdxs;
    }

    /**
     * The getters return the internal arrays, not copies. Writes through them change the graph for
     * every router.
     */
    public int[] getEdgeIds() {
        return edgeIds;
    }

    public int[] getEdgeEntries() {
        return edgeEntries;
    }

    public int[] getEdgeSourceIds() {
        return edgeSourceIds;
    }

    public int[] getEdgeTargetIds() {
        return edgeTargetIds;
    }

    public byte[] getEdgeNoTurnBits() {
        return edgeNoTurnBits;
    }

    public float[] getEdgeCostsKm() {
        return edgeCostsKm;
    }

    public float[] getEdgeCostsH() {
        return edgeCostsH;
    }

    public float[] getLats() {
        return lats;
    }

    public float[] getLons() {
        return lons;
    }

    public byte[] getVertexClazzes() {
        return vertexClazzes;
    }

    public int[] getEdgeIdxsR() {
        return edgeIdxsR;
    }

    public int[] getEdgeEntriesR() {
        return edgeEntriesR;
    }

    public byte[] getEdgeNoTurnBitsR() {
        return edgeNoTurnBitsR;
    }
}
