/*
 * Round-trips one weather record through its byte form: every field is set and serialized, and a
 * second record parsed from those bytes must print and compare equal.
 */
package com.taldanix.regulus.airmar.coms.messages;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeatherStationDataTest {

    @Test
    public void readsBackItsBytes() {
        WeatherStationData data = new WeatherStationData();
        data.setLat(22080000);
        data.setLng(-73080000);
        data.setTime(1767225720);
        data.setAvgTemp(-52);
        data.setAvgPress(10123);
        data.setAvgWindSpeed(305);
        data.setStdDevWindSpeed(12);
        data.setAvgWindDir(3599);
        data.setStdDevWindDir(100);
        data.setGustTimeHH(23);
        data.setGustTimeMM(59);
        data.setGustSpeed(412);
        data.setGustDir(1800);
        data.setNumWindSamples(600);
        // The encoding is expected to be 32 bytes for all fourteen fields.
        byte[] bytes = data.getBytes();
        assertEquals(32, bytes.length);
        WeatherStationData read = new WeatherStationData(bytes);
        // The strings are compared first so that a failure shows which field differs.
        assertEquals(data.toString(), read.toString());
        assertEquals(data, read);
    }
}
