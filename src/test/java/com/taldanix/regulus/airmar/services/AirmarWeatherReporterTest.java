/*
 * Feeds sentences second by second through a host with a fake clock and a recording communications
 * manager. At each report interval a 0x80 packet and a 0x91 packet must be sent; the test decodes
 * their fields and checks the switch that drops the first.
 */
package com.taldanix.regulus.airmar.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldanix.regulus.TestHost;
import com.taldanix.regulus.airmar.coms.messages.WeatherStationData;
import com.taldanix.regulus.coms.CommunicationsManager;
import com.taldanix.regulus.coms.RegulusMessage;
import com.taldanix.regulus.coms.wgms.messages.Payload91;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class AirmarWeatherReporterTest {

    private static final long T0 = 1767225600000L; // 2026-01-01T00:00:00Z

    /**
     * Keeps every outgoing payload's bytes in send order before passing the message on; the
     * copy-on-write list can be read while other threads add to it.
     */
    static class RecordingCommunications extends CommunicationsManager {
        final List<byte[]> sent = new CopyOnWriteArrayList<>();

        @Override
        public boolean outgoingMessage(RegulusMessage message) {
            sent.add(message.payload.bytes);
            return super.outgoingMessage(message);
        }
    }

    /** Seconds from..to of sentences: speeds 2 and 4 knots, directions 350 and 10 degrees, in turn. */
    private static void feed(TestHost t, TestHost.Clock clock, int from, int to) throws Exception {
        // Even seconds give 350 degrees at 2 knots and odd seconds 10 degrees at 4 knots. The mean
        // speed is therefore 3.0 with deviation 1.0, and the direction averages to north with
        // deviation 10.
        for (int i = from; i <= to; i++) {
            AirmarWeatherStationTest.feed(t, clock, i, -0.3f, i % 2 == 0 ? "350" : "10", i % 2 == 0 ? "2" : "4");
        }
    }

    @Test
    public void sendsBothPacketsOfTheReportAtEachInterval() throws Exception {
        TestHost.Clock clock = new TestHost.Clock(T0);
        RecordingCommunications comms = new RecordingCommunications();
        try (TestHost t = new TestHost(clock, comms)) {
            assertEquals("out of range interval (min 2, max 60): 1m", t.eval("airmarWeatherReporter.setReportInterval(\"1\")"));
            assertEquals("interval set: 2m", t.eval("airmarWeatherReporter.setReportInterval(\"2\")"));
            t.eval("airmarGps.fix(36.8000, -121.8000)");
            feed(t, clock, 0, 120);
            // Seconds 0 to 120 send nothing; feeding second 121 sends both packets, stamped with
            // the boundary time T0+120000.
            assertEquals(0, comms.sent.size());
            feed(t, clock, 121, 121);
            assertEquals(2, comms.sent.size());
            String report = t.eval("airmarWeatherReporter.getInfoString()");
            assertTrue(report.contains("lastReport:000200,ATEMP,1.9,PRES,1012.3,WSPD,3.0,WSPD_STD,1.0,WDIR,"));
            assertTrue(report.endsWith(",WDIR_STD,10.0,WSPD_MAX,4.0,GDR,350.0,GST,3.2,GTIME,000005,WSPD_CNT,120"));

            // Packet 0x80 is read little-endian. The 19 at offset 12 is the 1.9 temperature in
            // tenths, the 22080000 at 16 is the 36.8 latitude times 600000, and the 120 at 34 is
            // the sample count.
            ByteBuffer p80 = ByteBuffer.wrap(comms.sent.get(0)).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(0x80, p80.get(0) & 0xff);
            assertEquals(39, p80.getShort(2));
            assertEquals(19, p80.getShort(12));
            assertEquals(10123, p80.getShort(14), 1);
            assertEquals(22080000, p80.getInt(16));
            assertEquals(120, p80.getShort(34));

            byte[] p91 = comms.sent.get(1);
            assertEquals(0x91, p91[0] & 0xff);
            // The 0x91 body after Payload91.HEADER_SIZE decodes as a weather record. Speeds and
            // angles are in tenths, so 3.0 knots is 30 and 350 degrees is 3500; -73080000 is
            // -121.8 times 600000.
            WeatherStationData data = new WeatherStationData(Arrays.copyOfRange(p91, Payload91.HEADER_SIZE, p91.length));
            assertEquals(22080000, data.getLat());
            assertEquals(-73080000, data.getLng());
            assertEquals((T0 + 120000) / 1000, data.getTime());
            assertEquals(19, data.getAvgTemp());
            assertEquals(30, data.getAvgWindSpeed());
            assertEquals(10, data.getStdDevWindSpeed());
            // A mean at north may land just above 0 or just below 3600, so both ends are accepted.
            assertTrue(data.getAvgWindDir() <= 1 || data.getAvgWindDir() >= 3599);
            assertEquals(100, data.getStdDevWindDir());
            assertEquals(32, data.getGustSpeed());
            assertEquals(3500, data.getGustDir());
            assertEquals(120, data.getNumWindSamples());

            t.eval("airmarWeatherReporter.setSendPayload80(false)");
            // Seconds 122 to 241 reach the next boundary, and with payload 0x80 off only one 0x91
            // packet is added.
            feed(t, clock, 122, 241);
            assertEquals(3, comms.sent.size());
            assertEquals(0x91, comms.sent.get(2)[0] & 0xff);
        }
    }
}
