/*
 * Drives the configuration service through the script host. It loads defaults before any sentence
 * and configures the station on the first received sentence. It then edits, queries and reports
 * the run configuration.
 */
package com.taldanix.regulus.airmar.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldanix.regulus.TestHost;

import org.junit.Test;

public class AirmarWeatherConfigTest {

    private static final String DEFAULTS = "[ZDA:1:10][GGA:1:10][HDG:1:10][XDRB:1:10][XDRA:1:10][MDA:1:10]";

    @Test
    public void configuresTheStationOnItsFirstSentenceAndAnswersQueries() throws Exception {
        try (TestHost t = new TestHost()) {
            t.eval("airmarWeatherConfig.loadDefaultConfig()");
            // Before the station has sent anything, loading the defaults only logs this message,
            // once.
            assertEquals(1, t.logged("Weather station not initalized."));

            // The first sentence triggers configuration and exactly one config report log line,
            // after which the run configuration equals the defaults.
            t.eval("airmarWeather.receive(\"$WIMDA,30.1512,I,1.0210,B,1.9,C,,,,,,,5.8,T,319.1,M,2.2,N,1.2,M*25\")");
            assertEquals(1, t.logged("AIRMAR_WEATHER_CONFIG_REPORT"));
            assertEquals(DEFAULTS, t.eval("airmarWeatherConfig.getRunConfig()"));
            assertEquals("{B1: 090A080F00, A1: 090A0901, B2: 090A0906, A2: 090A071B, GPS: 090A0807, COMP: 040808}", t.eval("airmarWeatherConfig.reqFwVersion()"));
            assertEquals("{Part: 9290-00018, SN: 21010-00034, Model: 50400}", t.eval("airmarWeatherConfig.reqHwVersion()"));

            String withGsv = "[ZDA:1:10][GGA:1:10][HDG:1:10][GSV:1:20][XDRB:1:10][XDRA:1:10][MDA:1:10]";
            // An accepted enable command returns the whole new run configuration, with GSV placed
            // between HDG and XDRB.
            assertEquals(withGsv, t.eval("airmarWeatherConfig.updateConfig(\"PAMTC,EN,GSV,1,20\")"));
            // Refused commands are echoed back after "Unable to process: " and leave the
            // configuration unchanged.
            assertEquals("Unable to process: PAMTC,EN,ZDA,1,30", t.eval("airmarWeatherConfig.updateConfig(\"PAMTC,EN,ZDA,1,30\")"));
            assertEquals("Unable to process: PAMTC,EN,MDA,0,10", t.eval("airmarWeatherConfig.updateConfig(\"PAMTC,EN,MDA,0,10\")"));
            // Reconfiguring the station keeps the accepted GSV entry.
            t.eval("airmarWeatherConfig.configureStation()");
            assertEquals(withGsv, t.eval("airmarWeatherConfig.getRunConfig()"));

            assertEquals("UNDEFINED", t.eval("airmarWeatherConfig.getDefinition(\"XYZ\")"));
            t.eval("airmarWeatherConfig.toggleWindFilter(true)");
            assertEquals("$PAMTR,WIND,FILTER,1,10", t.eval("airmarWeatherConfig.reqWindConfig()"));

            t.eval("airmarWeather.receive(\"$PAMTT,POST,PASS,WX\")");
            assertEquals("1", t.eval("airmarWeatherConfig.getPostCnt()"));
            // The number after @ varies, so only its digits are matched.
            assertTrue(t.eval("airmarWeatherConfig.getInfoString()").matches(".*,POST=PASS,@\\d+,RPTS=2/10"));
        }
    }
}
