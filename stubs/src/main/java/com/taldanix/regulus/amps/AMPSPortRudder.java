// Stand-in for the Regulus runtime's AMPSPortRudder: the AMPS port a rudder is on.
package com.taldanix.regulus.amps;

public class AMPSPortRudder extends AMPSPort {

    public AMPSPortRudder(int moduleAddress, int portAddress) {
        super(moduleAddress, portAddress);
    }

    public boolean IsAvailable() {
        return true;
    }
}
