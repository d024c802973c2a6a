package de.cm.osm2po.primitives;

import de.cm.osm2po.model.Edge;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.SegmentedWay;
import de.cm.osm2po.model.Vertex;

/**
 * The fixed table of Var classes whose type byte heads a stream or a graph extension. A class's
 * type byte is its position in the table; entries are only ever appended.
 */
public final class VarTypeDesk {

    /**
     * Type ids are stored bytes; reordering or removing entries changes what existing streams
     * decode to.
     */
    private static final Class<?>[] TYPES = {
            null, // 0 is no type
            VarString.class,
            IntFloatHashMap.class,
            Edge.class,
            LatLon.class,
            LatLons.class,
            Vertex.class,
            SegmentedWay.class,
            VarStringInts.class,
            VarIntInt.class,
            VarIntInts.class,
    };

    private VarTypeDesk() {}

    public static byte typeIdOf(Class<?> varClass) {
        // Starts at 1 to skip the empty slot; matching is by identity, so a subclass of a listed
        // class has no id.
        for (int i = 1; i < TYPES.length; i++) {
            if (TYPES[i] == varClass) return (byte) i;
        }
        throw new IllegalArgumentException("No VarType for " + varClass);
    }

    @SuppressWarnings("unchecked")
    public static Class<? extends Var<?>> classOfType(byte varType) {
        // Also rejects negative bytes, which is what positions above 127 would turn into.
        if (varType < 1 || varType >= TYPES.length) {
            throw new IllegalArgumentException("Unknown VarType " + varType);
        }
        return (Class<? extends Var<?>>) TYPES[varType];
    }
}
