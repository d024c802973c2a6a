/*
 * Holds a vertex with its id, packed coordinate, class byte and optional turn restrictions, and
 * serializes them in a fixed order. Restrictions follow as an unsigned count and then from, to and
 * class per entry; getRestrictions returns null rather than an empty array.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

/**
 * A vertex with its coordinate (see LatLon.setCoord), its class (1 marks a traffic signal) and the
 * turn restrictions that pass it.
 */
public class Vertex implements Var<Vertex> {

    private int id;
    /**
     * Packed as LatLon.setCoord expects: lat bits high, lon bits low.
     */
    private long coord;
    private byte clazz;
    private Restriction[] restrictions;

    public Vertex() {
    }

    public Vertex(int id, long coord, byte clazz, Restriction[] restrictions) {
        this.id = id;
        this.coord = coord;
        this.clazz = clazz;
        this.restrictions = restrictions;
    }

    public int getId() {
        return id;
    }

    public long getCoord() {
        return coord;
    }

    public byte getClazz() {
        return clazz;
    }

    /**
     * @return the restrictions, or null when there are none
     */
    public Restriction[] getRestrictions() {
        return restrictions;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(id);
        outStream.writeLong(coord);
        outStream.writeByte(clazz);
        // A null array is written as count 0, so no per-entry data follows.
        int n = null == restrictions ? 0 : restrictions.length;
        VarNum.writeUnsigned(n, outStream);
        for (int i = 0; i < n; i++) {
            outStream.writeInt(restrictions[i].getFrom());
            outStream.writeInt(restrictions[i].getTo());
            outStream.writeByte(restrictions[i].getClazz());
        }
    }

    @Override
    public Vertex readFromStream(InStream inStream) {
        id = inStream.readInt();
        coord = inStream.readLong();
        clazz = inStream.readByte();
        int n = (int) VarNum.readUnsigned(inStream);
        // Count 0 reads back as null, so an empty array written out returns as null after a round
        // trip.
        restrictions = 0 == n ? null : new Restriction[n];
        for (int i = 0; i < n; i++) {
            // Arguments evaluate left to right, matching the write order from, to, class.
            restrictions[i] = new Restriction(inStream.readInt(), inStream.readInt(), inStream.readByte());
        }
        return this;
    }
}
