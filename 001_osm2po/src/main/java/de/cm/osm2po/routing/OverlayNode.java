package de.cm.osm2po.routing;

/**
 * A vertex of an OverlayGraph placed on a static edge.
 */
public class OverlayNode {

    private final float lat, lon;

    public OverlayNode(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }
}
