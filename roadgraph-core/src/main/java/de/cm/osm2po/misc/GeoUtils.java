package de.cm.osm2po.misc;

public final class GeoUtils {

    private static final double EARTH_RADIUS_KM = 6371.0;
    /**
     * About 111.19 km per degree along a meridian.
     */
    private static final double KM_PER_DEGREE = Math.PI * EARTH_RADIUS_KM / 180.0;

    private GeoUtils() {}

    /**
     * Great-circle distance in km (haversine).
     */
    public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // min(1, a) stops rounding from pushing asin's argument above 1, which would give NaN.
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(Math.min(1, a)));
    }

    /**
     * Quick flat-earth estimate in km: degrees of longitude are shortened by the cosine of the
     * mean latitude.
     */
    public static double calcDistanceEuklidCoarse(double lat1, double lon1, double lat2, double lon2) {
        double dy = lat2 - lat1;
        // For example, at 60° latitude a degree of longitude counts as half a degree of latitude,
        // since cos 60° = 0.5.
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.sqrt(dx * dx + dy * dy) * KM_PER_DEGREE;
    }
}
