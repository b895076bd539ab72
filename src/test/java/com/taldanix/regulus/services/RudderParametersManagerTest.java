/*
 * Checks that the rudder parameter manager writes its configured values to both rudder sides and
 * reads them back. This is tested for the default setting and with the thrudder property set to 2.
 * Further tests cover steering options, closing and the two apply switches.
 */
package com.taldanix.regulus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taldanix.regulus.TestHost;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;

public class RudderParametersManagerTest {

	@After
	public void defaultThrudder() {
		// Clearing the property after each test keeps a value set by one test out of the next.
		System.clearProperty("regulus.thrudder");
	}

	@Test
	public void appliesAndReadsBackOnThrudder3() throws Exception {
		try (TestHost t = new TestHost()) {
			// Applying reports success. Each read-back line names the value to write, the field
			// number, its Java type, the setter and the actual value on each side, here 250 for
			// field 30.
			assertEquals(RudderParametersManager.SUCCESSFULLY_APPLIED_MESSAGE, t.eval("rudderParametersManager.applyConfiguration()"));
			assertTrue(t.eval("rudderParametersManager.readControlledParameters()").contains(
					"250 will be written to DEADBAND (aka field 30) which is a class java.lang.Integer, and rudder.setRudderDeadband, ReganRudder's actual value is 250.0, Rudder's actual value is 250\n"));

			// Switching to PROPORTIONAL applies at once: the deadband drops to 0, the turn-rate
			// limit reads 50 and field 108 carries the Float 0.25.
			assertEquals("PROPORTIONAL", t.eval("rudderParametersManager.setSteeringConfig(\"PROPORTIONAL\")"));
			String read = t.eval("rudderParametersManager.readControlledParameters()");
			assertTrue(read.contains("DEADBAND (aka field 30) which is a class java.lang.Integer, and rudder.setRudderDeadband, ReganRudder's actual value is 0.0, Rudder's actual value is 0\n"));
			assertTrue(read.contains("ffn.setMaxTurnRateDegreesPerSecond, ReganRudder's actual value is 50.0\n"));
			assertTrue(read.contains("0.25 will be written to MIN_DEFL_RATE_GAIN_GS (aka field 108) which is a class java.lang.Float, Rudder's actual value is 0.25\n"));
			assertEquals("0.0", t.eval("rudder.getRudderDeadband()"));
			assertEquals("80.0", t.eval("rudder.getRudderGain0()"));
		}
	}

	@Test
	public void appliesAndReadsBackOnThrudder2() throws Exception {
		// The property is set before the host is built.
		System.setProperty("regulus.thrudder", "2");
		try (TestHost t = new TestHost()) {
			assertEquals(RudderParametersManager.SUCCESSFULLY_APPLIED_MESSAGE, t.eval("rudderParametersManager.applyConfiguration()"));
			// Under this setting field 108 is named MIN_DEFL_RATE_GAIN and holds the Integer 25
			// instead of the Float 0.25.
			assertTrue(t.eval("rudderParametersManager.readControlledParameters()").contains(
					"25 will be written to MIN_DEFL_RATE_GAIN (aka field 108) which is a class java.lang.Integer, Rudder's actual value is 25\n"));
			assertEquals("2.0", t.eval("rudder.getRudderTimebase()"));

			// once closed, a new steering configuration is no longer applied
			t.eval("rudderParametersManager.close()");
			t.eval("rudderParametersManager.setSteeringConfig(\"PROPORTIONAL\")");
			// false here means the limiter setting of PROPORTIONAL was not applied.
			assertEquals("false", t.eval("ffn.getEnableTurnRateLimiter()"));
		}
	}

	@Test
	public void refusesAnUnknownOptionAndSetsNothingWhenBothSidesAreOff() throws Exception {
		try (TestHost t = new TestHost()) {
			try {
				t.eval("rudderParametersManager.setSteeringConfig(\"FAST\")");
				fail();
			} catch (IOException e) {
				// An unknown option throws IOException with this message, and the configuration
				// stays LOW_POWER.
				assertEquals("Invalid option FAST", e.getMessage());
			}
			assertTrue(t.eval("rudderParametersManager.getInfoString()").endsWith("steeringConfiguration=LOW_POWER"));

			t.eval("rudderParametersManager.setShouldSetRudderValues(false)");
			t.eval("rudder.setRudderGain0(1)");
			assertEquals(RudderParametersManager.SUCCESSFULLY_APPLIED_MESSAGE, t.eval("rudderParametersManager.applyConfiguration()"));
			// Gain 80.0 is read back, not the 1 written before applying.
			assertEquals("80.0", t.eval("rudder.getRudderGain0()"));
			t.eval("rudderParametersManager.setShouldSetReganRudderValues(false)");
			// With both sides switched off, applying is refused with the preventing message.
			assertEquals(RudderParametersManager.CONFIGURATION_PREVENTS_APPLICATION_MESSAGE, t.eval("rudderParametersManager.applyConfiguration()"));
		}
	}
}
