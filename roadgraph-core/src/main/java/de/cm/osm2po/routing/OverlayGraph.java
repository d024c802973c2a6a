package de.cm.osm2po.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A static Graph with overlay nodes placed on its edges. A node splits its edge in two: the ramp
 * from the edge's source into the node, which stands in for the static edge, and the overlay edge
 * on to the edge's target; the other direction of the same segment is split at the same node.
 * Overlay vertex ids follow the static ones, overlay edge indexes the static edge indexes.
 */
public class OverlayGraph implements AbstractGraph {

    private final Graph graph;
    private final int firstOverlayVertexId;
    private final int firstOverlayEdgeIdx;
    private final List<OverlayNode> nodes = new ArrayList<>();
    private final List<OverlayEdge> edges = new ArrayList<>();
    private final Map<Integer, OverlayEdge> ramps = new HashMap<>();
    private final Map<Integer, OverlayEdge[]> outgoing = new HashMap<>();

    public OverlayGraph(Graph graph) {
        this.graph = graph;
        // Vertex ids index the edge entry table, so its length is the first free id. With 500
        // entries, the first overlay node gets id 500.
        firstOverlayVertexId = graph.getEdgeEntries().length;
        firstOverlayEdgeIdx = graph.getEdgeIds().length;
    }

    /**
     * Places a node at fraction (0..1) of the static edge edgeIdx, one node per edge.
     *
     * @return the node's vertex id
     */
    public int addOverlayNode(int edgeIdx, float fraction) {
        // A second node on the same edge would overwrite that edge's ramp in the map.
        if (ramps.containsKey(edgeIdx)) {
            throw new IllegalArgumentException("Edge " + edgeIdx + " already holds an overlay node");
        }
        // This is read before nodes.add, so the new id is firstOverlayVertexId plus the old node
        // count. getOverlayNode subtracts that base again.
        int nodeId = getMaxVertexId() + 1;
        int sourceId = graph.getEdgeSourceIds()[edgeIdx];
        int targetId = graph.getEdgeTargetIds()[edgeIdx];
        // Without coordinate support, the node stays at 0, 0.
        float lat = 0, lon = 0;
        if (graph.isSupported(Graph.SUPPORT_LATLON)) {
            float[] lats = graph.getLats(), lons = graph.getLons();
            // The position is interpolated linearly along the segment. Fraction 0.25 between lat
            // 50 and 52 gives 50.5.
            lat = lats[sourceId] + fraction * (lats[targetId] - lats[sourceId]);
            lon = lons[sourceId] + fraction * (lons[targetId] - lons[sourceId]);
        }
        nodes.add(new OverlayNode(lat, lon));
        split(edgeIdx, fraction, nodeId);

        // The twin runs the other way over the same segment: odd ids pair with the next even id.
        int edgeId = graph.getEdgeIds()[edgeIdx];
        int twinId = (edgeId & 1) != 0 ? edgeId + 1 : edgeId - 1;
        // The twin is searched among the edges leaving this edge's target. It is split at 1 -
        // fraction so the node sits at one point: 0.3 along one way is 0.7 along the other.
        // Without a twin, the node gets a single onward edge.
        for (int twinIdx : graph.findOutgoingEdges(targetId)) {
            if (graph.getEdgeIds()[twinIdx] == twinId) {
                split(twinIdx, 1 - fraction, nodeId);
            }
        }
        return nodeId;
    }

    private void split(int edgeIdx, float fraction, int nodeId) {
        float km = graph.getEdgeCostsKm()[edgeIdx];
        float h = graph.getEdgeCostsH()[edgeIdx];
        int sourceId = graph.getEdgeSourceIds()[edgeIdx];
        int targetId = graph.getEdgeTargetIds()[edgeIdx];
        // Costs are split in proportion. A 10 km edge at fraction 0.3 gives a 3 km ramp and a 7 km
        // onward edge. The ramp is keyed by the static index it replaces.
        ramps.put(edgeIdx, newEdge(edgeIdx, sourceId, nodeId, fraction * km, fraction * h));
        OverlayEdge onward = newEdge(edgeIdx, nodeId, targetId, (1 - fraction) * km, (1 - fraction) * h);
        // A node on a two-way segment collects one onward edge per direction, so its array grows
        // from one entry to two.
        OverlayEdge[] out = outgoing.get(nodeId);
        if (null == out) {
            out = new OverlayEdge[] {onward};
        } else {
            out = Arrays.copyOf(out, out.length + 1);
            out[out.length - 1] = onward;
        }
        outgoing.put(nodeId, out);
    }

    private OverlayEdge newEdge(int edgeIdx, int sourceId, int targetId, float km, float h) {
        // The index is firstOverlayEdgeIdx plus the list position, which getOverlayEdge reverses.
        OverlayEdge edge = new OverlayEdge(firstOverlayEdgeIdx + edges.size(), edgeIdx, sourceId, targetId, km, h);
        edges.add(edge);
        return edge;
    }

    public Graph getGraph() {
        return graph;
    }

    public int getMaxVertexId() {
        return firstOverlayVertexId - 1 + nodes.size();
    }

    public OverlayEdge getOverlayEdge(int idx) {
        return edges.get(idx - firstOverlayEdgeIdx);
    }

    public OverlayNode getOverlayNode(int vertexId) {
        return nodes.get(vertexId - firstOverlayVertexId);
    }

    /**
     * @return the ramp that stands in for the static edge, or null
     */
    public OverlayEdge getEdgeRamp(int edgeIdx) {
        return ramps.isEmpty() ? null : ramps.get(edgeIdx);
    }

    /**
     * @return the overlay edges leaving an overlay node, or null
     */
    public OverlayEdge[] getOutgoingOverlayEdges(int vertexId) {
        return outgoing.get(vertexId);
    }

    /**
     * Virtual edges leaving a static vertex besides its ramps. addOverlayNode makes none, as the
     * ramps stand in for the edges they split, so there are none to return.
     */
    public OverlayEdge[] getOutgoingVirtualEdges(int vertexId) {
        return null;
    }
}
