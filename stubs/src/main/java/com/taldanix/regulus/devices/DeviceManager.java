// Stand-in for the Regulus runtime's DeviceManager: starts devices and announces them to its listeners.
package com.taldanix.regulus.devices;

import com.taldanix.regulus.services.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager extends Service {

    public interface DeviceCreationListener {
        void deviceCreated(Device d);
    }

    private final List<Device> devices = new CopyOnWriteArrayList<>();
    private final List<DeviceCreationListener> listeners = new CopyOnWriteArrayList<>();

    /** The new listener is first told of every device there is already. */
    public void addDeviceCreationListener(DeviceCreationListener l) {
        listeners.add(l);
        for (Device d : devices) {
            l.deviceCreated(d);
        }
    }

    public void removeDeviceCreationListener(DeviceCreationListener l) {
        listeners.remove(l);
    }

    public void addAndStartDevice(Device d) {
        if (!devices.contains(d)) {
            context.deploy(d);
            devices.add(d);
        }
        for (DeviceCreationListener l : listeners) {
            l.deviceCreated(d);
        }
    }

    public List<Device> getDevices() {
        return devices;
    }
}
