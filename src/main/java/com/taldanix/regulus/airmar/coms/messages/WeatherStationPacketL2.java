/*
 * Builds a Payload91 frame with payload type 0xCA and zeroed addressing, format, parser and
 * priority settings. Its content is the 32-byte WeatherStationData encoding sampled in the
 * constructor.
 */
package com.taldanix.regulus.airmar.coms.messages;

import com.taldanix.regulus.airmar.services.AirmarWeatherStation;
import com.taldanix.regulus.coms.wgms.messages.Payload91;
import com.taldanix.regulus.services.LocationProvider;

public class WeatherStationPacketL2 extends Payload91 {

    private static final int PAYLOAD_TYPE_ID = 0xCA;
    private static final int REPORT_ADDR = 0x00;
    private static final int DATA_FORMAT = 0x00;
    private static final int DEFAULT_PARSER = 0x00;
    private static final int DELIVERY_PRI = 0x00;
    
    private WeatherStationData data;

    public WeatherStationPacketL2(int recordTimeMinutes, long timestamp, AirmarWeatherStation wss, LocationProvider lp) {
        super.setPayload91Type(PAYLOAD_TYPE_ID);
        super.setReportingAddress(REPORT_ADDR);
        super.setDataFormat(DATA_FORMAT);
        super.setDefaultParser(DEFAULT_PARSER);
        super.setDeliveryPriority(DELIVERY_PRI);
        // The record is kept so getDataString can describe exactly the bytes set as content.
        data = new WeatherStationData(recordTimeMinutes, timestamp, wss, lp);
        super.setContent(data.getBytes());
    }
    
    /**
     * Gives the decoded field values followed by a hex dump of the same bytes.
     */
    public String getDataString(){
        return data.toString();
    }

}
