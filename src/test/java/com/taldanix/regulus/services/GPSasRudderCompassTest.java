/*
 * Runs the GPS heading plug-in in the script host. Each new position makes it compute a track
 * heading, shown after "FH:" in its debug info, which then steers a replacement rudder. The tests
 * check steering angles, the return to normal navigation and the moving-average and exponential
 * filters.
 */
package com.taldanix.regulus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.taldanix.regulus.TestHost;
import com.taldanix.regulus.devices.ReganRudder;
import com.taldanix.regulus.devices.ReganThruster;
import com.taldanix.regulus.nav.Navigator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class GPSasRudderCompassTest {

	private static final Pattern FILTERED = Pattern.compile("FH:([\\d.]+)");

	/** A new fix of the ublox, and the heading it gave once the plug-in has taken it. */
	private static double fix(TestHost t, double lat, double lon) throws Exception {
		// The debug info is captured first, so the wait ends only once the plug-in has handled the
		// new position.
		String before = t.eval("gpsNav.getDebugInfo()");
		t.eval("ublox.fix(" + lat + ", " + lon + ")");
		TestHost.await(() -> !t.eval("gpsNav.getDebugInfo()").equals(before));
		Matcher m = FILTERED.matcher(t.eval("gpsNav.getDebugInfo()"));
		assertTrue(m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void steersTheRudderByTheHeadingOfTheTrack() throws Exception {
		try (TestHost t = new TestHost()) {
			ReganThruster thruster = t.context.get(ReganThruster.class);
			t.eval("gpsNav.setEnabled(true)");
			t.eval("ublox.fix(36.8000, -121.8000)");
			t.eval("gpsNav.setNavigateNormally(false)");
			assertEquals("Plugin navigation using ublox, gpsFilter=NONE", t.eval("gpsNav.getInfoString()"));
			// While not navigating normally, the thruster stays disabled.
			assertFalse(thruster.enabled().get());
			assertEquals(0.0, fix(t, 36.8010, -121.8000), 1e-3);
			// The wait ends once the navigator's rudder is no longer a ReganRudder.
			TestHost.await(() -> !(t.context.get(Navigator.class).getRudder() instanceof ReganRudder));

			// With the track at 0 degrees, a desired heading of 90 gives a rudder angle of -15.0
			// and one of 350 gives 4.0.
			t.eval("ffn.setDesiredHeading(90)");
			assertEquals("-15.0", t.eval("rudder.getAngle()"));
			t.eval("ffn.setDesiredHeading(350)");
			assertEquals("4.0", t.eval("rudder.getAngle()"));

			t.eval("gpsNav.setNavigateNormally(true)");
			t.eval("ffn.setDesiredHeading(45)");
			// Back in normal navigation the desired heading reaches the rudder directly, and the
			// thruster is enabled again.
			assertEquals("45.0", t.eval("rudder.getDesiredHeading()"));
			assertTrue(thruster.enabled().get());
			String followed = t.eval("gpsNav.getDebugInfo()");
			t.eval("ublox.fix(36.8010, -121.7990)");
			// The pause gives the plug-in time to react; unchanged debug info shows it no longer
			// handles positions.
			Thread.sleep(200);
			assertEquals(followed, t.eval("gpsNav.getDebugInfo()"));
		}
	}

	@Test
	public void filtersTheHeadingOfATrackThatTurns() throws Exception {
		// north, north-east, east: the east step is cos(latitude) of the north step
		double ratio = Math.cos(Math.toRadians(36.801));
		try (TestHost t = new TestHost()) {
			t.eval("gpsNav.setEnabled(true)");
			t.eval("ublox.fix(36.8000, -121.8000)");
			t.eval("gpsNav.setNavigateNormally(false)");
			assertEquals("Set smaWindow=3", t.eval("gpsNav.setSmaWindow(3)"));
			assertEquals("Using filter MOVING_AVERAGE", t.eval("gpsNav.setGpsFiltering(\"moving_average\")"));
			// The steps are north, north-east and east. A moving average over window 3 sums them
			// into two east steps and two north steps, hence atan2(2 ratio, 2).
			fix(t, 36.8010, -121.8000);
			fix(t, 36.8020, -121.7990);
			assertEquals(Math.toDegrees(Math.atan2(2 * ratio, 2)), fix(t, 36.8020, -121.7980), 0.01);

			// Filter names are accepted in any letter case and echoed in upper case.
			assertEquals("Using filter EXPONENTIAL_AVERAGE", t.eval("gpsNav.setGpsFiltering(\"Exponential_Average\")"));
			assertEquals("Set alpha=0.5", t.eval("gpsNav.setAlpha(0.5)"));
			fix(t, 36.8030, -121.7980);
			fix(t, 36.8040, -121.7970);
			// With alpha 0.5 the expected heading weights the latest steps into 0.75 of an east
			// step and 0.5 of a north step.
			assertEquals(Math.toDegrees(Math.atan2(0.75 * ratio, 0.5)), fix(t, 36.8040, -121.7960), 0.01);
		}
	}
}
