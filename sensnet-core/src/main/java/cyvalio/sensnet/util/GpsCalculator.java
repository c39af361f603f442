package cyvalio.sensnet.util;

/**
 * Distances between unit positions. A position is gpsX = longitude and gpsY = latitude, both in
 * degrees (WGS 84), as the units report them and the map tiles draw them.
 */
public final class GpsCalculator {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371000.0;

    private GpsCalculator() {
    }

    /**
     * Great-circle distance by the haversine formula on a sphere, so it is off by up to about 0.5%
     * against the ellipsoid.
     * @param gpsX1 longitude of the first position
     * @param gpsY1 latitude of the first position
     * @param gpsX2 longitude of the second position
     * @param gpsY2 latitude of the second position
     * @return the distance in metres
     */
    public static double distance(double gpsX1, double gpsY1, double gpsX2, double gpsY2) {
        double lat1 = Math.toRadians(gpsY1);
        double lat2 = Math.toRadians(gpsY2);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(gpsX2 - gpsX1) / 2);
        double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
