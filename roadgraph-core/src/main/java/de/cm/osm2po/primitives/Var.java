package de.cm.osm2po.primitives;

/**
 * A value that writes itself to an OutStream and reads itself back from an InStream in the same
 * byte layout.
 */
public interface Var<T> {

    /**
     * Must write exactly the bytes that readFromStream consumes, in the same order.
     */
    void writeToStream(OutStream outStream);

    /**
     * Overwrites this instance with the next value of the stream and returns it.
     */
    T readFromStream(InStream inStream);
}
