// Stand-in for the Regulus runtime's ReganRudder: the rudder device on its AMPS port, with the scripting
// engine's rudder values held as numbers.
package com.taldanix.regulus.devices;

import com.taldanix.regulus.amps.AMPSPortRudder;
import com.taldanix.util.TimeInterval;

public class ReganRudder extends Device implements AbstractRudder {

    private final AMPSPortRudder port;
    private volatile float angle;
    private volatile float heading;
    private volatile float desiredHeading;
    private double rudderTrim;
    private double rudderGain0;
    private double rudderGain50;
    private double rudderTimebase;
    private double rudderDeadband;
    private double rudderGoalband;
    private double rudderMax0;
    private double rudderMax50;
    private double rudderMinMove;

    public ReganRudder(AMPSPortRudder port) {
        this.port = port;
    }

    public AMPSPortRudder getPort() {
        return port;
    }

    public TimeInterval getPollingRate() {
        return new TimeInterval("1s");
    }

    @Override
    public float getAngle() {
        return angle;
    }

    @Override
    public float getDesiredAngle() {
        return angle;
    }

    @Override
    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    public void setDesiredHeading(float heading) {
        desiredHeading = heading;
    }

    @Override
    public float getDesiredHeading() {
        return desiredHeading;
    }

    @Override
    public float getHeading() {
        return heading;
    }

    @Override
    public float getRawMagneticHeading() {
        return heading;
    }

    @Override
    public RudderState getRudderState() {
        return new RudderState(System.currentTimeMillis(), 0, desiredHeading, heading, heading, angle, angle, angle);
    }

    public double getRudderTrim() {
        return rudderTrim;
    }

    public void setRudderTrim(double v) {
        rudderTrim = v;
    }

    public double getRudderGain0() {
        return rudderGain0;
    }

    public void setRudderGain0(double v) {
        rudderGain0 = v;
    }

    public double getRudderGain50() {
        return rudderGain50;
    }

    public void setRudderGain50(double v) {
        rudderGain50 = v;
    }

    public double getRudderTimebase() {
        return rudderTimebase;
    }

    public void setRudderTimebase(double v) {
        rudderTimebase = v;
    }

    public double getRudderDeadband() {
        return rudderDeadband;
    }

    public void setRudderDeadband(double v) {
        rudderDeadband = v;
    }

    public double getRudderGoalband() {
        return rudderGoalband;
    }

    public void setRudderGoalband(double v) {
        rudderGoalband = v;
    }

    public double getRudderMax0() {
        return rudderMax0;
    }

    public void setRudderMax0(double v) {
        rudderMax0 = v;
    }

    public double getRudderMax50() {
        return rudderMax50;
    }

    public void setRudderMax50(double v) {
        rudderMax50 = v;
    }

    public double getRudderMinMove() {
        return rudderMinMove;
    }

    public void setRudderMinMove(double v) {
        rudderMinMove = v;
    }
}
