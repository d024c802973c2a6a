package de.cm.osm2po.primitives;

/**
 * Reads and writes over one shared file position.
 */
public interface RandomAccess extends RandomRead, OutStream {

}
