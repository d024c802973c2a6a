package de.cm.osm2po.reflection;

import de.cm.osm2po.primitives.VarString;

import java.util.Map;

/**
 * Writes what JsonParser reads: here one flat object of quoted keys and values.
 */
public final class JsonBuilder {

    private JsonBuilder() {}

    /**
     * @return one JSON object; keys and values are quoted as strings, a null value becomes null
     */
    public static String build(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // A comma precedes every entry but the first; length 1 means only the opening brace
            // has been written.
            if (sb.length() > 1) sb.append(',');
            sb.append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
        }
        return sb.append('}').toString();
    }

    private static VarString quote(Object o) {
        // Keys and values are always quoted, so JsonParser reads numbers and booleans back as
        // strings.
        return VarString.toQuotedJson(null == o ? null : new VarString(o.toString()), false);
    }
}
