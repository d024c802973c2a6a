/*
 * Holds a way with its id, name, class, speed, one-way flag, coordinate line and the segments that
 * cut it at vertices. Each segment marks its end by an index into the coordinates, from which
 * getSegmentGeometry slices one segment's points. Writing and reading use the same field order,
 * with segments stored as four ints each after an unsigned count.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;
import de.cm.osm2po.primitives.VarString;

import java.util.Arrays;

/**
 * A way cut into segments at its vertices.
 */
public class SegmentedWay implements Var<SegmentedWay> {

    private long id;
    private VarString name;
    private byte clazz;
    private int kmh;
    private boolean oneWay;
    private LatLons coords;
    private WaySegment[] segments;

    public SegmentedWay() {
    }

    public SegmentedWay(long id, VarString name, byte clazz, int kmh, boolean oneWay, LatLons coords,
            WaySegment[] segments) {
        this.id = id;
        this.name = name;
        this.clazz = clazz;
        this.kmh = kmh;
        this.oneWay = oneWay;
        this.coords = coords;
        this.segments = segments;
    }

    public VarString getName() {
        return name;
    }

    public WaySegment[] getSegments() {
        return segments;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public byte getClazz() {
        return clazz;
    }

    public int getKmh() {
        return kmh;
    }

    /**
     * Segment i runs from the last point of segment i-1, or the way's first point, to its own last
     * point.
     */
    public LatLons getSegmentGeometry(int i) {
        // Segment 0 starts at the first point; later segments start at the previous segment's end
        // point, so neighbours share one point.
        int from = 0 == i ? 0 : segments[i - 1].getCoordIdx();
        // E.g. with five points and coordIdx 2 and 4, segment 0 gets points 0 to 2 and segment 1
        // gets points 2 to 4; the +1 makes the end index inclusive.
        return new LatLons(Arrays.copyOfRange(coords.points, from, segments[i].getCoordIdx() + 1));
    }

    @Override
    public String toString() {
        return "Way " + id + " '" + name + "'";
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeLong(id);
        name.writeToStream(outStream);
        outStream.writeByte(clazz);
        outStream.writeInt(kmh);
        // One byte, 1 for one-way; reading treats any nonzero byte as true.
        outStream.writeByte((byte) (oneWay ? 1 : 0));
        coords.writeToStream(outStream);
        VarNum.writeUnsigned(segments.length, outStream);
        for (WaySegment segment : segments) {
            outStream.writeInt(segment.getId());
            outStream.writeInt(segment.getSourceId());
            outStream.writeInt(segment.getTargetId());
            outStream.writeInt(segment.getCoordIdx());
        }
    }

    @Override
    public SegmentedWay readFromStream(InStream inStream) {
        id = inStream.readLong();
        name = new VarString().readFromStream(inStream);
        clazz = inStream.readByte();
        kmh = inStream.readInt();
        oneWay = inStream.readByte() != 0;
        coords = new LatLons().readFromStream(inStream);
        segments = new WaySegment[(int) VarNum.readUnsigned(inStream)];
        for (int i = 0; i < segments.length; i++) {
            // Java evaluates arguments left to right, so the four ints land in id, source, target,
            // coordIdx order as written.
            segments[i] = new WaySegment(inStream.readInt(), inStream.readInt(), inStream.readInt(),
                    inStream.readInt());
        }
        return this;
    }
}
