/*
 * Base for lookups from a SteeringOption to its field settings, returning null for options with no
 * entry.
 */
package com.taldanix.regulus;

import java.util.Map;

public abstract class ConfigurationMap {
	protected Map<SteeringOption, FieldConfiguration[]> configurations;

	public FieldConfiguration[] get(SteeringOption option) {
		return configurations.get(option);
	}
}
