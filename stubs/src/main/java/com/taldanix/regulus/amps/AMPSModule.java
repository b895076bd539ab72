// Stand-in for the Regulus runtime's AMPSModule: a module of a domain and its ports.
package com.taldanix.regulus.amps;

import java.util.HashMap;
import java.util.Map;

public class AMPSModule {

    private final Map<Integer, AMPSPort> ports = new HashMap<>();

    public AMPSModule(AMPSPort... ports) {
        for (AMPSPort p : ports) {
            this.ports.put(p.GetPortAddress(), p);
        }
    }

    public AMPSPort GetPort(int address) {
        return ports.get(address);
    }
}
