// Stand-in for the Regulus runtime's RudderState: one report of a rudder.
package com.taldanix.regulus.devices;

public class RudderState {

    public final long time;
    public final int status;
    public final float desiredHeading;
    public final float heading;
    public final float rawMagneticHeading;
    public final float desiredAngle;
    public final float rackAngle;
    public final float postAngle;

    public RudderState(long time, int status, float desiredHeading, float heading, float rawMagneticHeading,
            float desiredAngle, float rackAngle, float postAngle) {
        this.time = time;
        this.status = status;
        this.desiredHeading = desiredHeading;
        this.heading = heading;
        this.rawMagneticHeading = rawMagneticHeading;
        this.desiredAngle = desiredAngle;
        this.rackAngle = rackAngle;
        this.postAngle = postAngle;
    }
}
