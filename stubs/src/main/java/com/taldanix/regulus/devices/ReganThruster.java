// Stand-in for the Regulus runtime's ReganThruster: publishes the thruster's reports and logs what it is told to do.
package com.taldanix.regulus.devices;

import com.taldanix.util.ObservableObject;

public class ReganThruster extends Device {

    private final int portNumber;
    private final ObservableObject<ThrusterState> state = new ObservableObject<>(ThrusterState.empty);

    public ReganThruster(int portNumber) {
        this.portNumber = portNumber;
    }

    public int getPortNumber() {
        return portNumber;
    }

    /** What the thruster reports: its power and RPM, asked for and actual, and its status flags. */
    public void report(float desiredWatts, float actualWatts, int desiredRpm, int actualRpm, int status) {
        state.set(new ThrusterState(desiredWatts, actualWatts, desiredRpm, actualRpm, status));
    }

    public void addThrusterStateListener(ObservableObject.Listener<ThrusterState> l) {
        state.addListener(l);
    }

    public void removeThrusterStateListener(ObservableObject.Listener<ThrusterState> l) {
        state.removeListener(l);
    }

    public void stop() {
        inform("stop");
    }

    public void stopUI() {
        inform("stopUI");
    }

    public void thrusterPowerIsNow(float watts) {
        inform("thrusterPowerIsNow", watts);
    }
}
