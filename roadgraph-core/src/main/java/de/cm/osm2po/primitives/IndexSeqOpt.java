package de.cm.osm2po.primitives;

import de.cm.osm2po.logging.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/**
 * An IndexOpt that stores a value pushed right after an equal one only once; the new position
 * shares the previous offset. Equality is by serialized bytes.
 */
public class IndexSeqOpt<T extends Var<T>> extends IndexOpt<T> {

    private byte[] lastBytes;
    private long lastOffset;

    @Override
    public IndexSeqOpt<T> create(File workDir, Log log) {
        super.create(workDir, log);
        lastBytes = null;
        return this;
    }

    @Override
    public int push(T value) {
        // Serializes into memory first, so the bytes can be compared with the previous value
        // before anything goes to the data file.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        OutStream os = new OutStreamAdapterBuffered(bos);
        value.writeToStream(os);
        os.close();
        byte[] bytes = bos.toByteArray();
        // Only neighbours collapse: pushing A, B, A stores A twice.
        if (null == lastBytes || !Arrays.equals(lastBytes, bytes)) {
            lastOffset = appendData(bytes);
            lastBytes = bytes;
        }
        // Every push takes a new position, so the index size counts pushes, not stored values.
        return addOffset(lastOffset);
    }
}
