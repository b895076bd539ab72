// Stand-in for the Regulus runtime's HeadingService: keeps the heading provider of highest quality.
package com.taldanix.regulus.services;

import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HeadingService extends Service implements DeviceManager.DeviceCreationListener {

    private final List<HeadingProvider> providers = new CopyOnWriteArrayList<>();
    private volatile HeadingProvider current;

    @Override
    public void deviceCreated(Device d) {
        if (d instanceof HeadingProvider && !providers.contains(d)) {
            providers.add((HeadingProvider) d);
        }
        invalidate();
    }

    /** Chooses the provider again, by quality. */
    public void invalidate() {
        HeadingProvider best = null;
        for (HeadingProvider p : providers) {
            if (best == null || p.getQuality() > best.getQuality()) {
                best = p;
            }
        }
        if (best != current) {
            inform("heading source is now", best);
            current = best;
        }
    }
}
