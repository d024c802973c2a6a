/*
 * Holds a directed graph edge with its endpoints, length in km, a second float h, flags and
 * no-turn bits, and serializes it as a fixed record. compareTo orders edges by source vertex, then
 * by id; readFromStream refills the receiver and returns it, so one holder can be reused across
 * fetches.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

/**
 * A directed edge of the graph. Edges sort by source id, then by id, which is the order the graph
 * file stores them in.
 */
public class Edge implements Var<Edge>, Comparable<Edge> {

    private int id, sourceId, targetId;
    private float km, h;
    private int flags;
    private byte noTurnBits;

    public Edge() {
    }

    public Edge(int id, int sourceId, int targetId, float km, float h, int flags) {
        this.id = id;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.km = km;
        this.h = h;
        this.flags = flags;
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

    public float getKm() {
        return km;
    }

    public float getH() {
        return h;
    }

    public byte getNoTurnBits() {
        return noTurnBits;
    }

    public void setNoTurnBits(byte noTurnBits) {
        this.noTurnBits = noTurnBits;
    }

    /**
     * E.g. edges (id 5, source 2) and (id 3, source 7) sort 5 before 3, since source 2 < 7; id
     * decides only between equal sources.
     */
    @Override
    public int compareTo(Edge that) {
        int c = Integer.compare(sourceId, that.sourceId);
        return 0 != c ? c : Integer.compare(id, that.id);
    }

    /**
     * Writes 25 bytes: six ints, with the floats as their raw bits, then one byte; readFromStream
     * must read them in this same order.
     */
    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(id);
        outStream.writeInt(sourceId);
        outStream.writeInt(targetId);
        outStream.writeInt(Float.floatToIntBits(km));
        outStream.writeInt(Float.floatToIntBits(h));
        outStream.writeInt(flags);
        outStream.writeByte(noTurnBits);
    }

    @Override
    public Edge readFromStream(InStream inStream) {
        id = inStream.readInt();
        sourceId = inStream.readInt();
        targetId = inStream.readInt();
        km = Float.intBitsToFloat(inStream.readInt());
        h = Float.intBitsToFloat(inStream.readInt());
        flags = inStream.readInt();
        noTurnBits = inStream.readByte();
        return this;
    }
}
