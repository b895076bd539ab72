/*
 * Names the two steering options that key the configuration maps, and resolves a constant from its
 * exact, case-sensitive name, giving null when nothing matches.
 */
package com.taldanix.regulus;

import java.util.HashMap;
import java.util.Map;

public enum SteeringOption {
	LOW_POWER, PROPORTIONAL;

	private static final Map<String,SteeringOption> nameToValue;

	// initialize custom mapping between String values and enums
	static {
		nameToValue = new HashMap<String,SteeringOption>();
		for (SteeringOption f : SteeringOption.values()) {
			nameToValue.put(f.name(), f);
		}
	}

	public static SteeringOption getFromName(String name) {
		return nameToValue.get(name);
	}
}
