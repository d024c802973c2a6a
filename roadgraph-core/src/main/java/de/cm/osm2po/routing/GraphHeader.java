/*
 * Holds the fixed-size header block of a graph file: format identifiers, a version string, element
 * counts, file offsets of the data sections and a list of extension entries. Each entry holds a
 * type id, an id, an offset and a size. writeToStream and readFromStream must keep the same field
 * order. Writing pads the block with zeros to headerSize and reading skips that padding, so the
 * data after it starts at a known offset. Reading rejects a file whose format type or compat
 * version differs from GraphBuilder's constants before reading any further fields. Extensions are
 * registered through addExtension, one per type-and-id pair, and are written inside the same
 * block.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.Version;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;
import java.util.Arrays;

public class GraphHeader implements Var<GraphHeader> {
    /**
     * The size used by the no-argument constructor.
     */
    public static final int HEADER_SIZE_DEFAULT = 1024;

    private int compatFileType, compatVersion;
    private String version;

    private int headerSize;
    private int id;
    private boolean containsWrongWays;

    private int nSegments, nEdges, nVertices;
    private long fptrEdgeNameIndex, fptrGeomIndex, fptrVertexCoords, fptrVertexClazzes,
            fptrEdgeEntries, fptrEdges,
            fptrBaseEof, fptrEof;

    /**
     * The number of used slots; the extensions array may be longer than this.
     */
    private byte nExtensions;
    private ExtensionEntry[] extensions;

    public GraphHeader() {
        this(HEADER_SIZE_DEFAULT);
    }

    public GraphHeader(int headerSize) {
        // Sizes below 512 are rejected.
        if (headerSize < 512) {
            throw new IllegalArgumentException("Header size must be at least 512 bytes");
        }
        // Stamps the current builder constants, so a header written from this object passes the
        // checks in readFromStream.
        compatFileType = GraphBuilder.COMPAT_FILE_TYPE;
        compatVersion = GraphBuilder.COMPAT_VERSION;

        this.headerSize = headerSize;
        version = Version.getVersion();
    }

    // reading
    public GraphHeader(File graphFile) throws Exception {
        // The stream is closed even when reading throws; every field comes from the file.
        InStream inStream = new InStreamDisk(graphFile);
        try {
            readFromStream(inStream);
        } finally {
            inStream.close();
        }
    }

    public int getCompatFileType() {
        return compatFileType;
    }

    public int getCompatVersion() {
        return compatVersion;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        // Any change to this order needs the same change in readFromStream, which reads the fields
        // back positionally.
        outStream.writeInt(compatFileType);
        outStream.writeInt(compatVersion);
        new VarString(version).writeToStream(outStream);

        outStream.writeInt(id);

        outStream.writeInt(headerSize);

        outStream.writeByte((byte) (containsWrongWays ? 1 : 0));

        outStream.writeInt(nSegments);
        outStream.writeInt(nEdges);
        outStream.writeInt(nVertices);

        // The geometry offset comes before the name offset, and readFromStream reads them in the
        // same order.
        outStream.writeLong(fptrGeomIndex);
        outStream.writeLong(fptrEdgeNameIndex);
        outStream.writeLong(fptrVertexCoords);
        outStream.writeLong(fptrVertexClazzes);
        outStream.writeLong(fptrEdgeEntries);
        outStream.writeLong(fptrEdges);
        outStream.writeLong(fptrBaseEof);
        outStream.writeLong(fptrEof);

        outStream.writeByte(nExtensions);
        for (byte i = 0; i < nExtensions; i++) {
            // Free space is measured from the stream's write index, so this check and the padding
            // below size the block correctly only when writing starts at index 0.
            int nBytesFree = getHeaderSize() - (int) outStream.getWriteIndex();
            // Checked before each entry, so writing throws as soon as the next entry would not
            // fit.
            if (ExtensionEntry.SIZE > nBytesFree) {
                throw new IllegalStateException("Too many Extensions in GraphHeader");
            }
            extensions[i].writeToStream(outStream);
        }

        while (outStream.getWriteIndex() < getHeaderSize()) {
            outStream.writeByte((byte) 0);
        }
    }

    @Override
    public GraphHeader readFromStream(InStream inStream) {
        // The start position is kept so that the bytes consumed are counted relative to where the
        // header began.
        long offset = inStream.getReadIndex();

        compatFileType = inStream.readInt();
        compatVersion = inStream.readInt();

        // Both identifiers are checked before the rest is read, so a foreign or outdated file
        // fails without parsing further fields.
        if (compatFileType != GraphBuilder.COMPAT_FILE_TYPE) {
            throw new RuntimeException("No osm2po-GraphFile");
        }

        if (compatVersion != GraphBuilder.COMPAT_VERSION) {
            throw new RuntimeException("Incompatible GraphFile. Version x.x.x.22 required\n" +
                    "Please rebuild the graph with the current version");
        }

        version = new VarString().readFromStream(inStream).toString();

        id = inStream.readInt();

        headerSize = inStream.readInt();

        containsWrongWays = inStream.readByte() != 0;

        nSegments = inStream.readInt();
        nEdges = inStream.readInt();
        nVertices = inStream.readInt();

        fptrGeomIndex = inStream.readLong();
        fptrEdgeNameIndex = inStream.readLong();
        fptrVertexCoords = inStream.readLong();
        fptrVertexClazzes = inStream.readLong();
        fptrEdgeEntries = inStream.readLong();
        fptrEdges = inStream.readLong();
        fptrBaseEof = inStream.readLong();
        fptrEof = inStream.readLong();

        nExtensions = inStream.readByte();
        // With no extensions the array is left as it was.
        if (nExtensions > 0) {
            extensions = new ExtensionEntry[nExtensions];
        }
        for (byte i = 0; i < nExtensions; i++) {
            extensions[i] = new ExtensionEntry().readFromStream(inStream);
        }

        // For example, a headerSize of 1024 with 300 bytes consumed leaves 724 padding bytes to
        // skip. A negative count means the fields overran the declared size.
        long nRemainingBytes = headerSize - (inStream.getReadIndex() - offset);
        if (nRemainingBytes < 0) {
            throw new RuntimeException("Header too small! Remaining bytes: " + nRemainingBytes);
        }
        // The padding is consumed one byte at a time, leaving the stream at the end of the block.
        for (long i = 0; i < nRemainingBytes; i++) {
            inStream.readByte();
        }
        return this;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isContainsWrongWays() {
        return containsWrongWays;
    }

    public void setContainsWrongWays(boolean containsWrongWays) {
        this.containsWrongWays = containsWrongWays;
    }

    public int getNumberOfSegments() {
        return nSegments;
    }

    public void setNumberOfSegments(int segments) {
        nSegments = segments;
    }

    public int getNumberOfEdges() {
        return nEdges;
    }

    public void setNumberOfEdges(int edges) {
        nEdges = edges;
    }

    public int getNumberOfVertices() {
        return nVertices;
    }

    public void setNumberOfVertices(int vertices) {
        nVertices = vertices;
    }

    public long getFptrEdgeNameIndex() {
        return fptrEdgeNameIndex;
    }

    public void setFptrEdgeNameIndex(long fptrEdgeNameIndex) {
        this.fptrEdgeNameIndex = fptrEdgeNameIndex;
    }

    public long getFptrGeomIndex() {
        return fptrGeomIndex;
    }

    public void setFptrGeomIndex(long fptrGeomIndex) {
        this.fptrGeomIndex = fptrGeomIndex;
    }

    public long getFptrVertexCoords() {
        return fptrVertexCoords;
    }

    public void setFptrVertexCoords(long fptrVertexCoords) {
        this.fptrVertexCoords = fptrVertexCoords;
    }

    public long getFptrVertexClazzes() {
        return fptrVertexClazzes;
    }

    public void setFptrVertexClazzes(long fptrVertexClazzes) {
        this.fptrVertexClazzes = fptrVertexClazzes;
    }

    public long getFptrEdgeEntries() {
        return fptrEdgeEntries;
    }

    public void setFptrEdgeEntries(long fptrEdgeEntries) {
        this.fptrEdgeEntries = fptrEdgeEntries;
    }

    public long getFptrEdges() {
        return fptrEdges;
    }

    public void setFptrEdges(long fptrEdges) {
        this.fptrEdges = fptrEdges;
    }

    public long getFptrBaseEof() {
        return fptrBaseEof;
    }

    public void setFptrBaseEof(long fptrBaseEof) {
        this.fptrBaseEof = fptrBaseEof;
    }

    public long getFptrEof() {
        return fptrEof;
    }

    public void setFptrEof(long fptrEof) {
        this.fptrEof = fptrEof;
    }

    public boolean isExtensionExist(Class<? extends Var<?>> varClass, byte id) {
        // A match needs both the type id from VarTypeDesk and the id.
        byte varType = VarTypeDesk.typeIdOf(varClass);
        for (int i = 0; i < nExtensions; i++) {
            if (extensions[i].varType == varType && extensions[i].id == id) return true;
        }
        return false;
    }

    public void addExtension(Class<? extends Var<?>> varClass, byte id, long offset, long size) {
        // A second registration of the same type-and-id pair throws instead of adding a duplicate
        // entry.
        if (isExtensionExist(varClass, id)) {
            throw new IllegalStateException("Extension " + varClass.getSimpleName() + "#" + id + " already exists");
        }

        // The capacity starts at 1 and doubles: 1, 2, 4.
        if (null == extensions) extensions = new ExtensionEntry[1];
        if (nExtensions >= extensions.length) extensions = Arrays.copyOf(extensions, extensions.length * 2);
        byte varType = VarTypeDesk.typeIdOf(varClass);
        // The constructor takes varType before id, the reverse of the order writeToStream uses.
        extensions[nExtensions++] = new ExtensionEntry(varType, id, offset, size);
    }

    public ExtensionEntry[] getExensions() {
        // Returns a new array trimmed to nExtensions, so unused trailing slots are not exposed.
        if (null == extensions) return new ExtensionEntry[0];
        return Arrays.copyOf(extensions, nExtensions);
    }

    public static class ExtensionEntry implements Var<ExtensionEntry> {
        /**
         * 18 is 1 + 1 + 8 + 8, the bytes writeToStream emits for two bytes and two longs, assuming
         * 8-byte longs.
         */
        public static final int SIZE = 18;

        private byte id, varType;
        private long offset, size;

        /**
         * Used by readFromStream in the outer class, which then fills every field.
         */
        private ExtensionEntry() { }

        private ExtensionEntry(byte varType, byte id, long offset, long size) {
            this.id = id;
            this.varType = varType;
            this.offset = offset;
            this.size = size;
        }

        public byte getId() {
            return id;
        }

        public byte getVarType() {
            return varType;
        }

        public long getOffset() {
            return offset;
        }

        public long getSize() {
            return size;
        }

        @Override
        public void writeToStream(OutStream outStream) {
            // id is written before varType, and readFromStream must read them in that order.
            outStream.writeByte(id);
            outStream.writeByte(varType);
            outStream.writeLong(offset);
            outStream.writeLong(size);
        }

        @Override
        public ExtensionEntry readFromStream(InStream inStream) {
            id = inStream.readByte();
            varType = inStream.readByte();
            offset = inStream.readLong();
            size = inStream.readLong();
            return this;
        }

        @Override
        public String toString() {
            return "varType=" + varType + ", id=" + id
                    + ", size=" + Utils.DF(size) + ", offset=" + Utils.DF(offset);
        }

    }

}
