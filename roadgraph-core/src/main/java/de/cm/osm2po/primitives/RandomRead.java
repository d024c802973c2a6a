package de.cm.osm2po.primitives;

/**
 * An InStream whose read position can be moved.
 */
public interface RandomRead extends InStream {

    /**
     * The next read starts at this absolute byte position.
     */
    void setReadIndex(long readIndex);
}
