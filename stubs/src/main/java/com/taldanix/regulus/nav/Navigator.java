// Stand-in for the Regulus runtime's Navigator (tag ffn): hands the desired heading to its rudder, which it
// takes from the devices announced to it.
package com.taldanix.regulus.nav;

import com.taldanix.regulus.devices.AbstractRudder;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.util.Dependency;

public class Navigator extends Service implements DeviceManager.DeviceCreationListener {

    @Dependency
    private DeviceManager devices;

    private volatile AbstractRudder rudder;
    private boolean enableTurnRateLimiter;
    private double maxTurnRateDegreesPerSecond;

    @Override
    public void init() {
        setTag("ffn");
    }

    @Override
    public ServiceState start() {
        devices.addDeviceCreationListener(this);
        return ServiceState.Happy;
    }

    @Override
    public void deviceCreated(Device d) {
        if (d instanceof AbstractRudder) {
            rudder = (AbstractRudder) d;
        }
    }

    public AbstractRudder getRudder() {
        return rudder;
    }

    public void setDesiredHeading(float heading) {
        rudder.setDesiredHeading(heading);
    }

    public boolean getEnableTurnRateLimiter() {
        return enableTurnRateLimiter;
    }

    public void setEnableTurnRateLimiter(boolean on) {
        enableTurnRateLimiter = on;
    }

    public double getMaxTurnRateDegreesPerSecond() {
        return maxTurnRateDegreesPerSecond;
    }

    public void setMaxTurnRateDegreesPerSecond(double rate) {
        maxTurnRateDegreesPerSecond = rate;
    }
}
