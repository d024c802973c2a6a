/*
 * Holds a polyline as an array of LatLon points, sums its great-circle length, and serializes it
 * as a variable-length count followed by each point's 8 bytes.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

/**
 * A line of points.
 */
public class LatLons implements Var<LatLons> {

    LatLon[] points;

    public LatLons() {
        points = new LatLon[0];
    }

    public LatLons(LatLon... points) {
        this.points = points;
    }

    /**
     * Adds the haversine distance of each consecutive pair; fewer than two points give 0.
     */
    public double calcLengthKm() {
        double km = 0;
        for (int i = 1; i < points.length; i++) {
            km += GeoUtils.calcDistance(points[i - 1].getLat(), points[i - 1].getLon(),
                    points[i].getLat(), points[i].getLon());
        }
        return km;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        VarNum.writeUnsigned(points.length, outStream);
        for (LatLon point : points) {
            point.writeToStream(outStream);
        }
    }

    @Override
    public LatLons readFromStream(InStream inStream) {
        // A new array sized by the stored count replaces the old one, so a reused holder keeps
        // none of its earlier points.
        points = new LatLon[(int) VarNum.readUnsigned(inStream)];
        for (int i = 0; i < points.length; i++) {
            points[i] = new LatLon().readFromStream(inStream);
        }
        return this;
    }
}
