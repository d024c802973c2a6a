package de.cm.osm2po.model;

/**
 * The part of a way between two vertices. coordIdx is the index of the segment's last point in
 * its way's coordinates.
 */
public class WaySegment {

    /**
     * All fields are final, so a segment never changes once built. SegmentedWay writes them as
     * four ints in this order.
     */
    private final int id, sourceId, targetId, coordIdx;

    public WaySegment(int id, int sourceId, int targetId, int coordIdx) {
        this.id = id;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.coordIdx = coordIdx;
    }

    public int getId() {
        return id;
    }

    public int getSourceId() {
        return sourceId;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getCoordIdx() {
        return coordIdx;
    }
}
