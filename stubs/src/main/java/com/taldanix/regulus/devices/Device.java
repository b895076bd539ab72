// Stand-in for the Regulus runtime's Device: a service for a piece of hardware; powered on and happy once started.
package com.taldanix.regulus.devices;

import com.taldanix.regulus.services.Service;
import com.taldanix.util.ObservableObject;

public abstract class Device extends Service {

    public enum PowerState {
        ON, OFF
    }

    private final ObservableObject<PowerState> power = new ObservableObject<>(PowerState.ON);

    public ObservableObject<PowerState> getActualPowerProperty() {
        return power;
    }

    /** The stand-in's devices settle at once. */
    public void waitUntilNotChanging() {
    }
}
