package de.cm.osm2po.routing;

/**
 * An edge of an OverlayGraph: a part of the static edge edgeIdx between a static vertex and an
 * overlay node. Its own index idx follows the static edge indexes.
 */
public class OverlayEdge {

    private final int idx, edgeIdx, sourceId, targetId;
    /**
     * km and h are this part's share of the static edge's costs. A split at fraction 0.3 of a 10
     * km edge gives parts of 3 km and 7 km.
     */
    private final float km, h;

    public OverlayEdge(int idx, int edgeIdx, int sourceId, int targetId, float km, float h) {
        this.idx = idx;
        this.edgeIdx = edgeIdx;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.km = km;
        this.h = h;
    }

    public int getIdx() {
        return idx;
    }

    public int getEdgeIdx() {
        return edgeIdx;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public float getKm() {
        return km;
    }

    public float getH() {
        return h;
    }
}
