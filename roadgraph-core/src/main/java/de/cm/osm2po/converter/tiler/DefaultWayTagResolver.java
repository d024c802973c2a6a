package de.cm.osm2po.converter.tiler;

import de.cm.osm2po.primitives.Var;

/**
 * The base a way-tag resolver extends. For each way, onTags starts its tags, then onTag passes
 * them one by one; getCustom returns the custom value to keep for the way, none here.
 */
public class DefaultWayTagResolver {

    public void onTags(long entityId) {
    }

    public void onTag(String key, String value) {
    }

    public Var<?> getCustom() {
        // null means no custom value is kept for the way. A subclass returns a Var to keep one.
        return null;
    }
}
