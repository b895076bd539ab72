/*
 * Starts the test host's web server and checks its responses over HTTP. The poll operation fails
 * before any reading and returns the latest values as JSON afterward. The page, its scripts and
 * its images are served with the expected status codes and headers.
 */
package com.taldanix.regulus.airmar.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldanix.regulus.TestHost;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

public class AirmarWeatherServletTest {

    /**
     * Each request uses a new client against the loopback address on the host's own port and reads
     * the body as a string.
     */
    private static HttpResponse<String> get(TestHost t, String path) throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + t.host.getPort() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void pollsTheReadingsAndServesThePageAndItsResources() throws Exception {
        TestHost.Clock clock = new TestHost.Clock(1767225600000L);
        try (TestHost t = new TestHost(clock)) {
            // No sentence has been received yet, so the poll answers 500.
            assertEquals(500, get(t, "/airmarWx/airmarWx.html?op=poll").statusCode());

            t.eval("airmarWeather.receive(\"$YXXDR,A,4.5,D,PTCH,A,-12.0,D,ROLL\")");
            t.eval("airmarWeather.receive(\"$YXXDR,C,26.7,C,AIRT,P,1.0123,B,STNP\")");
            t.eval("airmarWeather.receive(\"$WIMDA,30.1512,I,1.0210,B,1.9,C,,,,,,,5.8,T,319.1,M,2.2,N,1.2,M*25\")");
            t.eval("airmarWeather.receive(\"$HCHDG,122.0,0.8,E,13.1,W\")");
            HttpResponse<String> poll = get(t, "/airmarWx/airmarWx.html?op=poll");
            assertEquals(200, poll.statusCode());
            JsonNode wx = new ObjectMapper().readTree(poll.body());
            // The JSON time is the fake clock's value. Roll and pitch come from the first
            // sentence, heading from the last, and temperature, speed and direction from the wind
            // sentence.
            assertEquals(1767225600000L, wx.get("time").asLong());
            assertEquals(-12.0, wx.get("roll").asDouble(), 1e-5);
            assertEquals(4.5, wx.get("pitch").asDouble(), 1e-5);
            assertEquals(122.0, wx.get("head").asDouble(), 1e-5);
            assertEquals(1.9, wx.get("temp").asDouble(), 1e-5);
            // 1012.3 is the transducer sentence's 1.0123 scaled by 1000.
            assertEquals(1012.3, wx.get("press").asDouble(), 1e-3);
            assertEquals(2.2, wx.get("wspd").asDouble(), 1e-5);
            assertEquals(5.8, wx.get("wdir").asDouble(), 1e-5);

            String page = get(t, "/airmarWx/airmarWx.html").body();
            assertTrue(page.contains("src='/jquery/jquery.min.js'") && page.contains("src='/airmarWx/js/airmar.js'"));
            assertEquals(200, get(t, "/jquery/jquery.min.js").statusCode());
            HttpResponse<String> script = get(t, "/airmarWx/js/jquery.flightindicators.min.js");
            assertEquals(200, script.statusCode());
            assertEquals("text/javascript", script.headers().firstValue("Content-Type").get());
            // Scripts are served as text/javascript with a cache lifetime of 259200 seconds, three
            // days.
            assertEquals("max-age=259200", script.headers().firstValue("Cache-Control").get());
            assertEquals(200, get(t, "/airmarWx/img/horizon_ball.svg").statusCode());
            // A missing script gives 404, while a .txt path under js is answered with a 302
            // redirect to a location ending in "/".
            assertEquals(404, get(t, "/airmarWx/js/none.js").statusCode());
            HttpResponse<String> other = get(t, "/airmarWx/js/readme.txt");
            assertEquals(302, other.statusCode());
            assertTrue(other.headers().firstValue("Location").get().endsWith("/"));
        }
    }
}
