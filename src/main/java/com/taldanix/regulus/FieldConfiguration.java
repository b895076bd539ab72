package com.taldanix.regulus;

/**
 * Data structure to contain configuration to write to a field and/or a rudderScript command to run.
 * If field is null, nothing will be written to a field. If reganRudderScript is null, no Rudder
 * script command will be run.
 *
 */
public class FieldConfiguration {
	private final Port_Field field;
	private final Number value;
	private final String reganRudderScript;

	/**
	 * Field-only entry: the script stays null, so no Rudder script command runs.
	 */
	public FieldConfiguration(Port_Field field, Number value) {
		this.field = field;
		this.value = value;
		this.reganRudderScript = null;
	}

	public FieldConfiguration(Port_Field field, Number value, String reganRudderScript) {
		this.field = field;
		this.value = value;
		this.reganRudderScript = reganRudderScript;
	}

	public Port_Field getField() {
		return field;
	}

	public Number getValue() {
		return value;
	}

	public String getScript() {
		return reganRudderScript;
	}

	/**
	 * With a null field the script name follows the prefix directly. For example, value 0 with
	 * script "ffn.setEnableTurnRateLimiter" gives "The value 0 will be written to
	 * ffn.setEnableTurnRateLimiter".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("The value ").append(value).append(" will be written to ");
		if (field != null) {
			sb.append(field.name()).append(" (aka field ").append(Integer.toString(field.getValue())).append(") which ").append("is a ").append(field.getType().toString());
			// The separator appears only when both a field and a script are present.
			if (reganRudderScript != null) sb.append(", and ");
		} 
		if (reganRudderScript != null) {
			sb.append(reganRudderScript);
		}
		return sb.toString();
	}
}
