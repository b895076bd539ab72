// Stand-in for the Regulus runtime's AbstractRudder: what the Navigator steers with. The stand-in's
// ReganRudder answers the members that the plug-ins call; the others are left to the real rudder.
package com.taldanix.regulus.devices;

import com.taldanix.util.ObservableObject;

public interface AbstractRudder {

    float getAngle();

    float getDesiredAngle();

    void setAngle(float angle);

    void setDesiredHeading(float heading);

    float getHeading();

    float getRawMagneticHeading();

    float getDesiredHeading();

    RudderState getRudderState();

    default int getPollRate() {
        throw new UnsupportedOperationException("getPollRate");
    }

    default void setPollRate(int rate) {
        throw new UnsupportedOperationException("setPollRate");
    }

    default void addRudderStateListener(ObservableObject.Listener<RudderState> listener) {
        throw new UnsupportedOperationException("addRudderStateListener");
    }

    default void removeRudderStateListener(ObservableObject.Listener<RudderState> listener) {
        throw new UnsupportedOperationException("removeRudderStateListener");
    }

    default void addReport(int status, float desiredHeading, float actualHeading, float desiredAngle, float rackAngle, float postAngle) {
        throw new UnsupportedOperationException("addReport");
    }

    default boolean isWorking() {
        throw new UnsupportedOperationException("isWorking");
    }

    default void thrusterPowerIsNow(float actualPower) {
        throw new UnsupportedOperationException("thrusterPowerIsNow");
    }

    default boolean setSpeedBoost(float fraction) {
        throw new UnsupportedOperationException("setSpeedBoost");
    }
}
