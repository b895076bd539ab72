// Stand-in for the Regulus runtime's LocationService: follows every location device and picks the best.
package com.taldanix.regulus.services;

import com.taldanix.math.LLT;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationService extends Service implements LocationProvider, DeviceManager.DeviceCreationListener {

    @Dependency
    private DeviceManager devices;

    private final List<LocationProvider> providers = new CopyOnWriteArrayList<>();
    private final ObservableObject<LLT> location = new ObservableObject<>(LLT.undefined);

    @Override
    public ServiceState start() {
        devices.addDeviceCreationListener(this);
        return ServiceState.Happy;
    }

    @Override
    public void deviceCreated(Device d) {
        if (d instanceof LocationProvider) {
            providers.add((LocationProvider) d);
            ((LocationProvider) d).getLocation().addListener((source, oldValue, newValue) -> location.set(newValue));
        }
    }

    @Override
    public ObservableObject<LLT> getLocation() {
        return location;
    }

    /** The provider with the newest fix, else the first. */
    public LocationProvider getBest() {
        LocationProvider best = providers.isEmpty() ? null : providers.get(0);
        for (LocationProvider p : providers) {
            LLT fix = p.getLocation().get();
            if (fix != LLT.undefined && fix.getTime() > best.getLocation().get().getTime()) {
                best = p;
            }
        }
        return best;
    }

    public float getDeclination() {
        return Float.parseFloat(System.getProperty("regulus.declination", "0"));
    }
}
