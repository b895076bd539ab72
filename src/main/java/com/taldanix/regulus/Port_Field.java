package com.taldanix.regulus;

/**
 * A field of an AMPS port: its name, its field number and the type its value is kept in.
 */
public class Port_Field {
	private final String name;
	private final int value;
	private final Class type;

	/**
	 * value is the field number on the port, and type is the class its value is kept in.
	 */
	public Port_Field(String name, int value, Class type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public String name() {
		return name;
	}

	public int getValue() {
		return value;
	}

	public Class getType() {
		return type;
	}
}
