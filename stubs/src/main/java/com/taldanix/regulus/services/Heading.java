// Stand-in for the Regulus runtime's Heading: a compass heading and its time.
package com.taldanix.regulus.services;

public class Heading {

    public static final Heading missing = new Heading(0, Double.NaN);

    private final long time;
    private final double degrees;

    private Heading(long time, double degrees) {
        this.time = time;
        this.degrees = degrees;
    }

    public static Heading degrees(long time, float degrees) {
        return new Heading(time, degrees);
    }

    public long getTime() {
        return time;
    }

    public double getDegrees() {
        return degrees;
    }
}
