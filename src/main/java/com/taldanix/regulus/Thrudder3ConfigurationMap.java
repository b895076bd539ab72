/*
 * Fills the inherited map with this controller kind's settings for both SteeringOption constants,
 * using fields of Port_0x6000_0006.Field that convert turns into Port_Field objects, or null for
 * entries that only carry a script. Values mix whole numbers, boxed as Integer, with float
 * literals, boxed as Float, so code reading FieldConfiguration.getValue receives both kinds of
 * Number.
 */
package com.taldanix.regulus;

import com.taldanix.regulus.amps.Port_0x6000_0006;
import com.taldanix.regulus.amps.Port_0x6000_0006.Field;

import java.util.HashMap;

public class Thrudder3ConfigurationMap extends ConfigurationMap {
	
	public Thrudder3ConfigurationMap() {
		configurations = new HashMap<SteeringOption, FieldConfiguration[]>();
		
		// Twenty-seven entries in array order: three have a null field and only pass a value to a
		// script, seven both write a field and carry a script, and seventeen only write a field;
		// ALGORITHM_SELECT is 1 and the turn rate limiter script gets 0.
		configurations.put(
				SteeringOption.LOW_POWER,
				new FieldConfiguration[]{
						new FieldConfiguration(convert(null), 0,  				"ffn.setEnableTurnRateLimiter"),
						new FieldConfiguration(convert(Field.WATCHDOG_HEADING), 0),
						new FieldConfiguration(convert(Field.WATCHDOG_POSITION), 0),
						new FieldConfiguration(convert(Field.MANUAL_TRIM), 0,	"rudder.setRudderTrim"),
						new FieldConfiguration(convert(Field.GAIN), 80, 		"rudder.setRudderGain0"),
						new FieldConfiguration(convert(null), 50, 				"rudder.setRudderGain50"),
						new FieldConfiguration(convert(Field.TIMEBASE), 20, 	"rudder.setRudderTimebase"),
						new FieldConfiguration(convert(Field.DEADBAND), 250, 	"rudder.setRudderDeadband"),			// version 2 amount
						new FieldConfiguration(convert(Field.GOAL), 50, 		"rudder.setRudderGoalband"),
						new FieldConfiguration(convert(Field.RDRMAX), 150,		"rudder.setRudderMax0"),
						new FieldConfiguration(convert(null), 100, 				"rudder.setRudderMax50"),
						new FieldConfiguration(convert(Field.RDRMIN), 20, 		"rudder.setRudderMinMove"),
						new FieldConfiguration(convert(Field.TURN_RATE_TIME), 200),
						new FieldConfiguration(convert(Field.MAX_ZERO_RUDDER), 100),
						new FieldConfiguration(convert(Field.TARGET_TURN_RATE), 4000),
						new FieldConfiguration(convert(Field.ALGORITHM_SELECT), 1),
						new FieldConfiguration(convert(Field.DES_HDG_TURN_RATE), 60f),
						new FieldConfiguration(convert(Field.PWM_FREQUENCY), 23400),
						new FieldConfiguration(convert(Field.ZERO_RATE_GAIN_GN), 0f), 
						new FieldConfiguration(convert(Field.MIN_DEFL_RATE_GAIN_GS), 0.25f), 
						new FieldConfiguration(convert(Field.MAX_DEFL_RATE_GAIN_GF), 0.25f), 
						new FieldConfiguration(convert(Field.FIN_DEFL_RATE_GAIN_GE), 0f),
						new FieldConfiguration(convert(Field.TARGET_TURN_RATE_TOO_SLOW_DIVISOR), 2f),
						new FieldConfiguration(convert(Field.TARGET_TURN_RATE_TOO_FAST_MULTIPLIER), 1.5f),
						new FieldConfiguration(convert(Field.SENTRAL_FILTER_ALPHA), 0.05f),
						new FieldConfiguration(convert(Field.WINDOW_SIZE), 100),
						new FieldConfiguration(convert(Field.ENABLE_FILTER), 0),	// don't filter by default
					}
			);
		
			// Also twenty-seven entries, differing from LOW_POWER in that the turn rate limiter
			// script gets 1, a script-only entry passes 50 to the max turn rate script, DEADBAND
			// and GOAL are 0 instead of 250 and 50, ALGORITHM_SELECT is 0, and this list has no
			// PWM_FREQUENCY entry.
			configurations.put(
				SteeringOption.PROPORTIONAL,
				new FieldConfiguration[]{
						new FieldConfiguration(convert(null), 1, 				"ffn.setEnableTurnRateLimiter"),
						new FieldConfiguration(convert(null), 50, 				"ffn.setMaxTurnRateDegreesPerSecond"),
						new FieldConfiguration(convert(Field.WATCHDOG_HEADING), 0),
						new FieldConfiguration(convert(Field.WATCHDOG_POSITION), 0),
						new FieldConfiguration(convert(Field.MANUAL_TRIM), 0,	"rudder.setRudderTrim"),
						new FieldConfiguration(convert(Field.GAIN), 80, 		"rudder.setRudderGain0"),
						new FieldConfiguration(convert(null), 50, 				"rudder.setRudderGain50"),
						new FieldConfiguration(convert(Field.TIMEBASE), 20, 	"rudder.setRudderTimebase"),
						new FieldConfiguration(convert(Field.DEADBAND), 0, 		"rudder.setRudderDeadband"),
						new FieldConfiguration(convert(Field.GOAL), 0, 			"rudder.setRudderGoalband"),
						new FieldConfiguration(convert(Field.RDRMAX), 150,		"rudder.setRudderMax0"),
						new FieldConfiguration(convert(null), 100, 				"rudder.setRudderMax50"),
						new FieldConfiguration(convert(Field.RDRMIN), 20, 		"rudder.setRudderMinMove"),
						new FieldConfiguration(convert(Field.TURN_RATE_TIME), 200),
						new FieldConfiguration(convert(Field.MAX_ZERO_RUDDER), 100),
						new FieldConfiguration(convert(Field.TARGET_TURN_RATE), 4000),
						new FieldConfiguration(convert(Field.ALGORITHM_SELECT), 0),
						new FieldConfiguration(convert(Field.DES_HDG_TURN_RATE), 60f),
						new FieldConfiguration(convert(Field.ZERO_RATE_GAIN_GN), 0f), 
						new FieldConfiguration(convert(Field.MIN_DEFL_RATE_GAIN_GS), 0.25f), 
						new FieldConfiguration(convert(Field.MAX_DEFL_RATE_GAIN_GF), 0.25f), 
						new FieldConfiguration(convert(Field.FIN_DEFL_RATE_GAIN_GE), 0f),
						new FieldConfiguration(convert(Field.TARGET_TURN_RATE_TOO_SLOW_DIVISOR), 2f),
						new FieldConfiguration(convert(Field.TARGET_TURN_RATE_TOO_FAST_MULTIPLIER), 1.5f),
						new FieldConfiguration(convert(Field.SENTRAL_FILTER_ALPHA), 0.05f),
						new FieldConfiguration(convert(Field.WINDOW_SIZE), 100),
						new FieldConfiguration(convert(Field.ENABLE_FILTER), 0),	// don't filter by default
					}
			);
	}
	
	/**
	 * Same conversion as in the other map but taking this imported Field type; null is kept so
	 * script-only entries have no field, and every other call builds a new Port_Field from the
	 * constant's name, number and value class.
	 */
	private Port_Field convert(Port_0x6000_0006.Field field) {
		if (field == null) {
			return null;
		} else {
			return new Port_Field(field.name(), field.getValue(), field.getType());
		}
	}
}
