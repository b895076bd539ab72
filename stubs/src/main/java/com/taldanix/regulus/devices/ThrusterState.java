// Stand-in for the Regulus runtime's ThrusterState: one report of the thruster.
package com.taldanix.regulus.devices;

public class ThrusterState {

    public static final ThrusterState empty = new ThrusterState(0, 0, 0, 0, 0);

    public final float desiredPowerWatts;
    public final float actualPowerWatts;
    public final int desiredRpm;
    public final int actualRpm;
    public final int status;

    public ThrusterState(float desiredPowerWatts, float actualPowerWatts, int desiredRpm, int actualRpm, int status) {
        this.desiredPowerWatts = desiredPowerWatts;
        this.actualPowerWatts = actualPowerWatts;
        this.desiredRpm = desiredRpm;
        this.actualRpm = actualRpm;
        this.status = status;
    }

    @Override
    public String toString() {
        return String.format("desiredW=%.1f, actualW=%.1f, desiredRpm=%d, actualRpm=%d, status=0x%02X",
                desiredPowerWatts, actualPowerWatts, desiredRpm, actualRpm, status);
    }
}
