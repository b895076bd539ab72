// Stand-in for a port on the Regulus runtime's AMPS bus: its fields, held in memory.
package com.taldanix.regulus.amps;

public class AMPSPort {

    final int[] fields = new int[256];
    private final int moduleAddress;
    private final int portAddress;

    public AMPSPort(int moduleAddress, int portAddress) {
        this.moduleAddress = moduleAddress;
        this.portAddress = portAddress;
    }

    public int GetModuleAddress() {
        return moduleAddress;
    }

    public int GetPortAddress() {
        return portAddress;
    }
}
