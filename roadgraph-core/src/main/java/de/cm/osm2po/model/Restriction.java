package de.cm.osm2po.model;

/**
 * A turn restriction at a vertex, from one segment to another. Bit 0 of the class marks an
 * only-turn; otherwise the turn is forbidden.
 */
public class Restriction {

    private final int from, to;
    /**
     * Only bit 0 has a meaning here, e.g. clazz 1 is an only-turn and 0 a forbidden turn.
     */
    private final byte clazz;

    public Restriction(int from, int to, byte clazz) {
        this.from = from;
        this.to = to;
        this.clazz = clazz;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public byte getClazz() {
        return clazz;
    }
}
