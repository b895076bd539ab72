// Stand-in for the Regulus runtime's AMPSDomain: a named domain of the AMPS bus and its modules.
package com.taldanix.regulus.amps;

import java.util.HashMap;
import java.util.Map;

public class AMPSDomain {

    private final String name;
    private final String shortDescription;
    private final Map<Integer, AMPSModule> modules = new HashMap<>();

    public AMPSDomain(String name, String shortDescription) {
        this.name = name;
        this.shortDescription = shortDescription;
    }

    public AMPSDomain addModule(int address, AMPSModule module) {
        modules.put(address, module);
        return this;
    }

    public String GetDomainName() {
        return name;
    }

    public String GetDomainShortDescription() {
        return shortDescription;
    }

    public boolean GetHWStatus() {
        return true;
    }

    public AMPSModule GetModule(int address) {
        return modules.get(address);
    }
}
