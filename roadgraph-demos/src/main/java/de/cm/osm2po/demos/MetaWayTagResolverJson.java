/*
 * Collects each way's tags into a map while the default resolver also handles them, and returns
 * the map as a JSON string value; onTags must come before that entity's onTag calls.
 */
package de.cm.osm2po.demos;

import de.cm.osm2po.converter.tiler.DefaultWayTagResolver;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.reflection.JsonBuilder;

import java.util.HashMap;
import java.util.Map;

public class MetaWayTagResolverJson extends DefaultWayTagResolver {

    Map<String, String> tagMap = new HashMap<>();

    @Override
    public void onTags(long entityId) {
        super.onTags(entityId);
        // Clearing here keeps the previous entity's tags out of this JSON.
        tagMap.clear();
        tagMap.put("id", entityId + "");
    }

    @Override
    public void onTag(String key, String value) {
        super.onTag(key, value);
        tagMap.put(key, value);
    }

    public Var<?> getCustom() {
        // Null only before the first onTags call, since onTags always puts the id.
        if (tagMap.isEmpty()) return null;
        String json = JsonBuilder.build(tagMap);
        return new VarString(json);
    }
}
