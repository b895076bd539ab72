/*
 * Holds the fixed settings of one controller kind for each steering option: the nested enum lists
 * the addressable fields with their numbers and value class, and the constructor fills the
 * inherited map with one array of FieldConfiguration entries per SteeringOption constant. Each
 * entry gets its field through convert, which builds a new Port_Field from an enum constant or
 * keeps null for entries that only carry a script. Callers read the arrays through the inherited
 * get; the map is filled once during construction and nothing here changes it afterward.
 */
package com.taldanix.regulus;

import java.util.HashMap;
import java.util.Map;

public class Thrudder2ConfigurationMap extends ConfigurationMap {

	/**
	 * Each constant pairs a field number with the class of its value, here always Integer; numbers
	 * run from 0 to 110 without gaps and then jump to 145 for NAV_PARAMETERS, so 111 to 144 and
	 * anything above 145 have no constant.
	 */
	enum Field {
		STATUS (0, Integer.class),
		DES_HDG (1, Integer.class),
		DES_RUD (2, Integer.class),
		HEADING (3, Integer.class),
		RACK_POS (4, Integer.class),
		HALL_POS (5, Integer.class),
		TACK_ANGLE (6, Integer.class),
		TRIM (7, Integer.class),
		REL_HDR (8, Integer.class),
		RESVD3 (9, Integer.class),
		POT_POS (10, Integer.class),
		RUD_MEAN (11, Integer.class),
		RUD_STD (12, Integer.class),
		RUD_COR (13, Integer.class),
		MOVEMENT (14, Integer.class),
		WD_HDG (15, Integer.class),
		WD_RUD (16, Integer.class),
		STEP (17, Integer.class),
		POT1 (18, Integer.class),
		POT2 (19, Integer.class),
		HALL0 (20, Integer.class),
		HALL1 (21, Integer.class),
		HALL2 (22, Integer.class),
		HALL3 (23, Integer.class),
		HALL4 (24, Integer.class),
		HALL5 (25, Integer.class),
		HALL6 (26, Integer.class),
		HALL7 (27, Integer.class),
		PGAIN (28, Integer.class),
		TIMEBASE (29, Integer.class),
		DEADBAND (30, Integer.class),
		ERROR_GOAL (31, Integer.class),
		MAX_RUDDER (32, Integer.class),
		MIN_RUD_DEFL (33, Integer.class),
		MIN_TACK_TIME (34, Integer.class),
		MAX_TACK_TIME (35, Integer.class),
		MAX_ZERO_RUD (36, Integer.class),
		MAX_TURN_RATE (37, Integer.class),
		MIN_TURN_RATE (38, Integer.class),
		TURN_RATE_TIME (39, Integer.class),
		TARGET_TURN_RATE (40, Integer.class),
		NAV_PARAM13 (41, Integer.class),
		NAV_PARAM14 (42, Integer.class),
		STEERING_MODE (43, Integer.class),
		DEF_NAV0 (44, Integer.class),
		DEF_NAV1 (45, Integer.class),
		DEF_NAV2 (46, Integer.class),
		DEF_NAV3 (47, Integer.class),
		DEF_NAV4 (48, Integer.class),
		DEF_NAV5 (49, Integer.class),
		DEF_NAV6 (50, Integer.class),
		DEF_NAV7 (51, Integer.class),
		DEF_NAV8 (52, Integer.class),
		DEF_NAV9 (53, Integer.class),
		DEF_NAV10 (54, Integer.class),
		DEF_NAV11 (55, Integer.class),
		DEF_NAV12 (56, Integer.class),
		DEF_NAV13 (57, Integer.class),
		DEF_NAV14 (58, Integer.class),
		DEF_NAV15 (59, Integer.class),
		SNAPOVERS (60, Integer.class),
		ACCEL (61, Integer.class),
		DECEL (62, Integer.class),
		MAX_SPEED (63, Integer.class),
		MIN_SPEED (64, Integer.class),
		SNAP_SPEED (65, Integer.class),
		FS_SPEED (66, Integer.class),
		INT_SPEED (67, Integer.class),
		BKDR_LIM (68, Integer.class),
		DSTEPS1 (69, Integer.class),
		DSTEPS2 (70, Integer.class),
		ZPOT1 (71, Integer.class),
		ZPOT2 (72, Integer.class),
		KVAL_HOLD (73, Integer.class),
		KVAL_ACC (74, Integer.class),
		KVAL_DEC (75, Integer.class),
		KVAL_RUN (76, Integer.class),
		ST_SLP (77, Integer.class),
		FN_SLP_ACC (78, Integer.class),
		FN_SLP_DEC (79, Integer.class),
		K_THERM (80, Integer.class),
		OCD_TH (81, Integer.class),
		STALL_TH (82, Integer.class),
		STEP_MODE (83, Integer.class),
		SNAP_OVRDRV (84, Integer.class),
		STEPS_PER_DEG (85, Integer.class),
		HALL_CAL0 (86, Integer.class),
		HALL_CAL1 (87, Integer.class),
		HALL_CAL2 (88, Integer.class),
		HALL_CAL3 (89, Integer.class),
		HALL_CAL4 (90, Integer.class),
		HALL_CAL5 (91, Integer.class),
		HALL_CAL6 (92, Integer.class),
		HALL_CAL07 (93, Integer.class),
		HALL_CAL8 (94, Integer.class),
		HALL_CAL9 (95, Integer.class),
		HALL_CAL10 (96, Integer.class),
		HALL_CAL11 (97, Integer.class),
		HALL_CAL12 (98, Integer.class),
		PSLOPE0 (99, Integer.class),
		PSLOPE1 (100, Integer.class),
		PSLOPE2 (101, Integer.class),
		PZERO0 (102, Integer.class),
		PZERO1 (103, Integer.class),
		PZERO2 (104, Integer.class),
		DSPIN_DEBUG (105, Integer.class),
		PWM_FREQ (106, Integer.class),
		ZERO_RATE_GAIN (107, Integer.class),
		MIN_DEFL_RATE_GAIN (108, Integer.class),
		MAX_DEFL_RATE_GAIN (109, Integer.class),
		FIN_DEFL_RATE_GAIN (110, Integer.class),
		NAV_PARAMETERS (145, Integer.class);

		private final int value;
		private final Class type;
		/**
		 * Cached once because values() returns a new array on every call, and getEnumFromValue
		 * would otherwise allocate one per lookup.
		 */
		private static final Field[] values = Field.values();
		private static final Map<String,Field> nameToValue;

		// initialize custom mapping between String values and enums
		static {
			// Keys are the exact constant names from name(), so lookups are case-sensitive.
			nameToValue = new HashMap<String,Field>();
			for (Field f : Field.values()) {
				nameToValue.put(f.name(), f);
			}
		}

		Field(int value, Class type) {
			this.value = value;
			this.type = type;
		}

		public int getValue() { return value; }
		public Class getType() { return type; }

		/**
		 * Linear scan over all 112 constants that returns the first with a matching number or null
		 * when none matches, e.g. 30 gives DEADBAND, 120 gives null and 145 gives NAV_PARAMETERS.
		 */
		public static Field getEnumFromValue(int val) {
			for (Field f : values)
				if (f.value == val)
					return f;
			return null;
		}

		/**
		 * Exact match on the constant name, e.g. "PGAIN" gives PGAIN while "pgain" or an unknown
		 * name gives null.
		 */
		public static Field getEnumFromName(String name) {
			return nameToValue.get(name);
		}

	}

	/**
	 * The base class leaves the map null, so it must be assigned here before any put, and before
	 * get can be used.
	 */
	public Thrudder2ConfigurationMap() {
		configurations = new HashMap<SteeringOption, FieldConfiguration[]>();
		
		// Nineteen entries kept in array order: the first nine each carry a script, three of them
		// with a null field so only the value and script apply, and the last ten only write a
		// value to a field; STEERING_MODE is 1 for this option and the turn rate limiter script
		// gets 0.
		configurations.put(
			SteeringOption.LOW_POWER,
			new FieldConfiguration[]{
					new FieldConfiguration(convert(null), 0, "ffn.setEnableTurnRateLimiter"),
					new FieldConfiguration(convert(Field.PGAIN), 80, "rudder.setRudderGain0"),
					new FieldConfiguration(convert(null), 50, "rudder.setRudderGain50"),
					new FieldConfiguration(convert(Field.TIMEBASE), 20, "rudder.setRudderTimebase"),
					new FieldConfiguration(convert(Field.DEADBAND), 250, "rudder.setRudderDeadband"),
					new FieldConfiguration(convert(Field.ERROR_GOAL), 50, "rudder.setRudderGoalband"),
					new FieldConfiguration(convert(Field.MAX_RUDDER), 150,"rudder.setRudderMax0"),
					new FieldConfiguration(convert(null), 100, "rudder.setRudderMax50"),
					new FieldConfiguration(convert(Field.MIN_RUD_DEFL), 20, "rudder.setRudderMinMove"),
					new FieldConfiguration(convert(Field.MAX_ZERO_RUD), 100),
					new FieldConfiguration(convert(Field.MAX_TURN_RATE), 4500),
					new FieldConfiguration(convert(Field.MIN_TURN_RATE), 1500),
					new FieldConfiguration(convert(Field.TURN_RATE_TIME), 2000),
					new FieldConfiguration(convert(Field.TARGET_TURN_RATE), 3000),
					new FieldConfiguration(convert(Field.STEERING_MODE), 1),
					new FieldConfiguration(convert(Field.ZERO_RATE_GAIN), 0),
					new FieldConfiguration(convert(Field.MIN_DEFL_RATE_GAIN), 25),
					new FieldConfiguration(convert(Field.MAX_DEFL_RATE_GAIN), 25),
					new FieldConfiguration(convert(Field.FIN_DEFL_RATE_GAIN), 0)}
		);
		
		// Twenty entries that match LOW_POWER except that the turn rate limiter script gets 1
		// instead of 0, a second script-only entry passes 50 to the max turn rate script, and
		// STEERING_MODE is written as 0 instead of 1.
		configurations.put(
			SteeringOption.PROPORTIONAL,
			new FieldConfiguration[]{
					new FieldConfiguration(convert(null), 1, "ffn.setEnableTurnRateLimiter"),
					new FieldConfiguration(convert(null), 50, "ffn.setMaxTurnRateDegreesPerSecond"),
					new FieldConfiguration(convert(Field.PGAIN), 80, "rudder.setRudderGain0"),
					new FieldConfiguration(convert(null), 50, "rudder.setRudderGain50"),
					new FieldConfiguration(convert(Field.TIMEBASE), 20, "rudder.setRudderTimebase"),
					new FieldConfiguration(convert(Field.DEADBAND), 250, "rudder.setRudderDeadband"),
					new FieldConfiguration(convert(Field.ERROR_GOAL), 50, "rudder.setRudderGoalband"),
					new FieldConfiguration(convert(Field.MAX_RUDDER), 150,"rudder.setRudderMax0"),
					new FieldConfiguration(convert(null), 100, "rudder.setRudderMax50"),
					new FieldConfiguration(convert(Field.MIN_RUD_DEFL), 20, "rudder.setRudderMinMove"),
					new FieldConfiguration(convert(Field.MAX_ZERO_RUD), 100),
					new FieldConfiguration(convert(Field.MAX_TURN_RATE), 4500),
					new FieldConfiguration(convert(Field.MIN_TURN_RATE), 1500),
					new FieldConfiguration(convert(Field.TURN_RATE_TIME), 2000),
					new FieldConfiguration(convert(Field.TARGET_TURN_RATE), 3000),
					new FieldConfiguration(convert(Field.STEERING_MODE), 0),
					new FieldConfiguration(convert(Field.ZERO_RATE_GAIN), 0),
					new FieldConfiguration(convert(Field.MIN_DEFL_RATE_GAIN), 25),
					new FieldConfiguration(convert(Field.MAX_DEFL_RATE_GAIN), 25),
					new FieldConfiguration(convert(Field.FIN_DEFL_RATE_GAIN), 0)}
		);
	}
	
	/**
	 * Passes null through so script-only entries carry no field; otherwise it builds a new
	 * Port_Field from the constant's name, number and value class, so entries never share a
	 * Port_Field instance.
	 */
	private Port_Field convert(Field field) {
		if (field == null) {
			return null;
		} else {
			return new Port_Field(field.name(), field.getValue(), field.getType());
		}
	}
}
