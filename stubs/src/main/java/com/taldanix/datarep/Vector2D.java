// Stand-in for the maker's com.taldanix.datarep.Vector2D: x east, y north; angles are compass degrees.
package com.taldanix.datarep;

public class Vector2D {

    private final double x;
    private final double y;

    public Vector2D() {
        this(0, 0);
    }

    /** The unit vector pointing at the compass direction deg. */
    public Vector2D(double deg) {
        this(Math.sin(Math.toRadians(deg)), Math.cos(Math.toRadians(deg)));
    }

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public Vector2D add(Vector2D v) {
        return new Vector2D(x + v.x, y + v.y);
    }

    /** The compass direction of this vector, 0 to 360. */
    public double getAngle() {
        return (Math.toDegrees(Math.atan2(x, y)) + 360) % 360;
    }

    /** The signed smallest angle from this vector to v, -180 to 180. */
    public double getAngle(Vector2D v) {
        return ((v.getAngle() - getAngle()) % 360 + 540) % 360 - 180;
    }
}
