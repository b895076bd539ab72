// Stand-in for the maker's com.taldanix.math.LL: angle arithmetic in degrees.
package com.taldanix.math;

public final class LL {

    private LL() {
    }

    public static float reduceAngle0to360(float deg) {
        return ((deg % 360) + 360) % 360;
    }

    /** a - b, reduced to -180 to 180. */
    public static float angleDelta(float a, float b) {
        return ((a - b) % 360 + 540) % 360 - 180;
    }
}
