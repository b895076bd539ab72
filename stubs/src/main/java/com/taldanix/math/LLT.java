// Stand-in for the maker's com.taldanix.math.LLT: a latitude, longitude and time, with local flat-earth geometry.
package com.taldanix.math;

import com.taldanix.datarep.Vector2D;

public class LLT {

    public static final LLT undefined = new LLT(Double.NaN, Double.NaN, 0);

    private static final double METRES_PER_DEGREE = 6371000 * Math.PI / 180;

    private final double latitude;
    private final double longitude;
    private final long time;

    public LLT(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    /** The way from here to there, in metres east (x) and north (y). */
    public Vector2D getVectorDifference(LLT there) {
        double east = (there.longitude - longitude) * Math.cos(Math.toRadians((latitude + there.latitude) / 2));
        return new Vector2D(east * METRES_PER_DEGREE, (there.latitude - latitude) * METRES_PER_DEGREE);
    }

    /** The compass bearing from here to there. */
    public float bearingTo(LLT there) {
        return (float) getVectorDifference(there).getAngle();
    }
}
