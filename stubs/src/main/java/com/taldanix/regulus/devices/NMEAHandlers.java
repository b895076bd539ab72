// Stand-in for the Regulus runtime's NMEAHandlers: only the location device is used.
package com.taldanix.regulus.devices;

import com.taldanix.math.LLT;
import com.taldanix.regulus.services.LocationProvider;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;

public class NMEAHandlers {

    /** A GPS receiver: fix(lat, lon) is a new position at the clock's time. */
    public static class NMEALocationDevice extends Device implements LocationProvider {

        @Dependency
        private TimeService time;

        private final ObservableObject<LLT> location = new ObservableObject<>(LLT.undefined);

        @Override
        public ObservableObject<LLT> getLocation() {
            return location;
        }

        /** The clock's time in whole seconds, as a GPS receiver gives it. */
        public long getTime() {
            return time.currentTimeMillis() / 1000 * 1000;
        }

        public void fix(double latitude, double longitude) {
            location.set(new LLT(latitude, longitude, getTime()));
        }
    }
}
