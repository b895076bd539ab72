/*
 * Wraps a freshly sampled enhanced weather-station payload as content in a level-2 message of type
 * PAYLOAD_TELEMETRY.
 */
package com.taldanix.regulus.airmar.coms.messages;

import com.taldanix.regulus.airmar.services.AirmarWeatherStation;
import com.taldanix.regulus.coms.wgms.messages.Level2Message;
import com.taldanix.regulus.coms.wgms.messages.Level2Type;
import com.taldanix.regulus.services.LocationProvider;

public class WeatherStationPacket extends Level2Message {

    public WeatherStationPacket(int recordTimeMinutes, long timestamp, AirmarWeatherStation wss, LocationProvider lp) {
        super(Level2Type.PAYLOAD_TELEMETRY, 0);
        setContent(new WeatherStationPacketLvl1(recordTimeMinutes, timestamp, wss, lp));
    }
    
    /**
     * Overloads equals rather than overriding equals(Object), and compares only the wrapped
     * content.
     */
    public boolean equals(WeatherStationPacket pkt) {
        return this.content.equals(pkt.content);
    }

}
