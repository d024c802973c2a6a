package de.cm.osm2po.routing;

import de.cm.osm2po.model.LatLon;

/**
 * A vertex of an OverlayGraph placed on a static edge.
 */
public class OverlayNode extends LatLon {

    /**
     * addOverlayNode passes 0, 0 when the static graph has no coordinates.
     */
    public OverlayNode(float lat, float lon) {
        super(lat, lon);
    }
}
