/*
 * Tests the station's statistics by feeding sentence groups through the device driver's script
 * object under a settable clock. Averages, deviations, counts and state are then read directly
 * from the service. A third test wires a context by hand with no GPS device.
 */
package com.taldanix.regulus.airmar.services;

import static org.junit.Assert.assertEquals;

import com.taldanix.regulus.TestHost;
import com.taldanix.regulus.WaveGlider;
import com.taldanix.regulus.devices.AirmarWeatherDeviceDriver;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.services.ServiceState;

import org.junit.Test;

public class AirmarWeatherStationTest {

    private static final long T0 = 1767225600000L; // 2026-01-01T00:00:00Z

    /** One group of sentences a second, from T0 on. */
    static void feed(TestHost t, TestHost.Clock clock, int second, float roll, String wdir, String wspd) throws Exception {
        // Group i is stamped i seconds after T0, so five groups are counted when read at T0+5000.
        clock.now = T0 + second * 1000L;
        t.eval(String.format("airmarWeather.receive(\"$YXXDR,A,1.9,D,PTCH,A,%.1f,D,ROLL\")", roll));
        t.eval("airmarWeather.receive(\"$YXXDR,C,26.7,C,AIRT,P,1.0123,B,STNP\")");
        // Only wind direction and speed change between calls; the 1.9 here is what
        // averageTemperature returns, not the 26.7 of the transducer sentence.
        t.eval("airmarWeather.receive(\"$WIMDA,30.1512,I,1.0210,B,1.9,C,,,,,,," + wdir + ",T,319.1,M," + wspd + ",N,1.2,M*25\")");
        t.eval("airmarWeather.receive(\"$HCHDG,122.0,0.8,E,13.1,W\")");
    }

    @Test
    public void computesTheStatisticsOfTheSentences() throws Exception {
        TestHost.Clock clock = new TestHost.Clock(T0);
        try (TestHost t = new TestHost(clock)) {
            // Speeds 2,4,6,4,4 average 4, with squared deviations summing to 8. Directions lie 10,
            // 10, 0, 20 and 20 degrees from north, so they average to north rather than to the
            // arithmetic 144.
            String[][] samples = {{"350", "2"}, {"10", "4"}, {"0", "6"}, {"340", "4"}, {"20", "4"}};
            for (int i = 0; i < samples.length; i++) {
                feed(t, clock, i, -0.3f, samples[i][0], samples[i][1]);
            }
            AirmarWeatherStation station = t.context.get(AirmarWeatherStation.class);
            long now = T0 + 5000;
            assertEquals(4.0f, station.averageWindSpeed(1, now), 1e-5);
            assertEquals(5, station.getWindSpeedSampleCnt(now));
            assertEquals(Math.sqrt(8 / 5.0), station.standardDeviationWindSpeed(1, now), 1e-5);
            assertEquals(6.0f, station.maxWindSpeed(1, now), 0);
            float direction = station.averageWindDirection(1, now);
            // The circular mean may come back just under 360, so its distance from 0 is taken from
            // either side.
            assertEquals(0, Math.min(direction, 360 - direction), 1e-3);
            assertEquals(Math.sqrt((100 + 100 + 0 + 400 + 400) / 5.0), station.standardDeviationWindDirection(1, now), 1e-3);
            assertEquals(1.9f, station.averageTemperature(1, now), 1e-5);
            // The pressure is the 1.0123 of the transducer sentence, not the 1.0210 of the wind
            // sentence.
            assertEquals(1.0123f, station.averagePressure(1, now), 1e-5);
            assertEquals(122.0f, station.averageHeading(1, now), 1e-3);
            assertEquals(ServiceState.Happy, station.getState());
        }
    }

    @Test
    public void dropsFilteredWindAndCountsBlankReadings() throws Exception {
        TestHost.Clock clock = new TestHost.Clock(T0);
        try (TestHost t = new TestHost(clock)) {
            AirmarWeatherStation station = t.context.get(AirmarWeatherStation.class);
            // With filtering on and a roll threshold of 10, the group with roll 12 is dropped and
            // the one with 9.9 kept. Only speeds 2 and 4 remain, for a mean of 3.0 and a count of
            // 2.
            t.eval("airmarWeatherStation.setFilterData(true)");
            t.eval("airmarWeatherStation.setRollThreshold(10)");
            feed(t, clock, 0, -0.3f, "10", "2");
            feed(t, clock, 1, 12f, "20", "8");
            feed(t, clock, 2, 9.9f, "30", "4");
            assertEquals(3.0f, station.averageWindSpeed(1, T0 + 3000), 1e-5);
            assertEquals(2, station.getWindSpeedSampleCnt(T0 + 3000));

            // A wind sentence with an empty temperature field raises tempNaNCnt to 1 and leaves
            // the service Unhappy.
            t.eval("airmarWeather.receive(\"$WIMDA,30.1512,I,1.0210,B,,C,,,,,,,5.8,T,319.1,M,2.2,N,1.2,M\")");
            assertEquals(1, station.getStatusRecord().get("tempNaNCnt"));
            assertEquals(ServiceState.Unhappy, station.getState());
        }
    }

    @Test
    public void takesTheSentencesOfAStationWithoutItsGps() throws Exception {
        WaveGlider context = new WaveGlider();
        // A fresh context gets a clock 400 ms past T0, a log folder and the device driver but no
        // GPS device; the single wind sentence still yields a 2.2 average.
        context.injectDependencies(new TestHost.Clock(T0 + 400));
        context.get(Log.class).init("target/test-logs");
        AirmarWeatherDeviceDriver airmarWeather = new AirmarWeatherDeviceDriver();
        context.get(DeviceManager.class).addAndStartDevice(airmarWeather);
        context.get(AirmarWeatherController.class);
        airmarWeather.receive("$WIMDA,30.1512,I,1.0210,B,1.9,C,,,,,,,5.8,T,319.1,M,2.2,N,1.2,M*25");
        assertEquals(2.2f, context.get(AirmarWeatherStation.class).averageWindSpeed(1, T0 + 1000), 1e-5);
    }
}
