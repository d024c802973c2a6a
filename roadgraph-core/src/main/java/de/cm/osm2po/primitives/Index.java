package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;

import java.io.File;

/**
 * Positional storage of Vars. Filled by push() after create(), written once by build(), and read
 * by fetch() after build() or connect(). Block layout: int count, count long offsets relative to
 * the data start, then the data bytes.
 */
public interface Index<T extends Var<T>> {

    Index<T> create(File workDir, Log log);

    /**
     * @return the 0-based position of the entry
     */
    int push(T value);

    /**
     * Writes the whole block to os. Offsets are relative to the data start, so the block may sit
     * at any position of os.
     */
    void build(OutStream os);

    /**
     * Fills holder with the entry at idx and returns it, or null when idx is out of range.
     */
    T fetch(int idx, T holder);

    /**
     * Number of positions, whether pushed or read from a connected block.
     */
    int getIndexSize();

    /**
     * Reads a built block at rr's current read position; later fetches read through rr.
     */
    void connect(RandomRead rr);
}
