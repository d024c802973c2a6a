/*
 * Holds one point as float latitude and longitude and serializes it as two ints holding the
 * floats' raw bits, 8 bytes in all.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

public class LatLon implements Var<LatLon> {

    private float lat, lon;

    public LatLon() {
    }

    public LatLon(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public float getLat() {
        return lat;
    }

    public float getLon() {
        return lon;
    }

    /**
     * @param coord Float.floatToIntBits(lat) in the high 32 bits, lon's in the low 32
     */
    public void setCoord(long coord) {
        // The shift brings the high 32 bits down for lat; the plain int cast keeps the low 32 bits
        // for lon.
        lat = Float.intBitsToFloat((int) (coord >>> 32));
        lon = Float.intBitsToFloat((int) coord);
    }

    /**
     * Lat goes first; readFromStream reads in the same order.
     */
    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeInt(Float.floatToIntBits(lat));
        outStream.writeInt(Float.floatToIntBits(lon));
    }

    @Override
    public LatLon readFromStream(InStream inStream) {
        lat = Float.intBitsToFloat(inStream.readInt());
        lon = Float.intBitsToFloat(inStream.readInt());
        return this;
    }
}
