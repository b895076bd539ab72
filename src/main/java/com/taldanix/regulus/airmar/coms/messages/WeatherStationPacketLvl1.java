/*
 * Samples the station for one recording window and encodes an enhanced weather-station payload as
 * a 39-byte little-endian sequence. It is a 4-byte packet type id, then version, flags,
 * temperature, pressure, position, wind statistics, sample count and the UTC date and time. Unlike
 * WeatherStationData, it carries the gust value as the maximum wind speed and a full date, but no
 * gust time or direction. All fields are final and set once in the constructor, and getBytes
 * serializes them again on each call.
 */
package com.taldanix.regulus.airmar.coms.messages;

import com.taldanix.math.LLT;
import com.taldanix.regulus.airmar.services.AirmarWeatherStation;
import com.taldanix.regulus.coms.wgms.messages.Level1Message;
import com.taldanix.regulus.coms.wgms.messages.PayloadPacketType;
import com.taldanix.regulus.services.LocationProvider;
import com.taldanix.util.ByteOutputStream;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * total packet size = 39 bytes
 */
class WeatherStationPacketLvl1 extends Level1Message {

    /**
     * The trailing numbers give the byte width each field gets in getBytes. Higher bits are
     * dropped by the masks.
     */
    private final int version;              //2
    private final int flags;                //2
    private final int temp;                 //2
    private final int pressure;             //2
    private final int lat;                  //4
    private final int lng;                  //4
    private final int avgWindSpeed;         //2
    private final int maxWindSpeed;         //2
    private final int stdWindSpeed;         //2
    private final int avgWindDir;           //2
    private final int stdWindDir;           //2
    private final int numWindSamples;       //2
    private final int hour;                 //1
    private final int minute;               //1
    private final int second;               //1
    private final int day;                  //1
    private final int month;                //1
    private final int year;                 //2

    public WeatherStationPacketLvl1(int recordTimeMinutes, long timestamp, AirmarWeatherStation wss, LocationProvider lp) {
        // The superclass gets an empty array; this class produces its bytes through getBytes.
        super(new byte[0]);
        // A zero timestamp makes every date and time field 0.
        if (timestamp != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            // Setting the zone after the instant recomputes the fields in UTC without moving the
            // instant.
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            hour = cal.get(Calendar.HOUR_OF_DAY);
            minute = cal.get(Calendar.MINUTE);
            second = cal.get(Calendar.SECOND);
            // Calendar months start at 0, so January becomes 1.
            month = cal.get(Calendar.MONTH) + 1;
            day = cal.get(Calendar.DAY_OF_MONTH);
            year = cal.get(Calendar.YEAR);
        } else {
            hour = 0;
            minute = 0;
            second = 0;
            month = 0;
            day = 0;
            year = 0;
        }

        if (lp != null) {
            LLT ll = lp.getLocation().get();
            // Uses the same 600000 scaling as WeatherStationData, with 0,0 when there is no
            // provider.
            lat = (int) (ll.getLatitude() * 600000d);
            lng = (int) (ll.getLongitude() * 600000d);
        } else {
            lat = 0;
            lng = 0;
        }
        
        version = 0;
        flags = 0;
        // Same NaN sentinels and scaling as WeatherStationData: 999 gives 9990 for tenths, and
        // 0.9999 gives 9999 for pressure.
        temp = (int) (handleNaN(wss.averageTemperature(recordTimeMinutes, timestamp), 999) * 10f);
        pressure = (int) (handleNaN(wss.averagePressure(recordTimeMinutes, timestamp), 0.9999f) * 10000f);
        avgWindSpeed = (int) (handleNaN(wss.averageWindSpeed(recordTimeMinutes, timestamp), 999) * 10f);
        // The maximum wind speed is the gust value for the window, in tenths.
        maxWindSpeed = (int) (handleNaN(wss.getGust(recordTimeMinutes, timestamp).getValue(), 999) * 10f);
        stdWindSpeed = (int) (handleNaN(wss.standardDeviationWindSpeed(recordTimeMinutes, timestamp), 999) * 10f);
        avgWindDir = (int) (handleNaN(wss.averageWindDirection(recordTimeMinutes, timestamp), 999) * 10f);
        stdWindDir = (int) (handleNaN(wss.standardDeviationWindDirection(recordTimeMinutes, timestamp), 999) * 10f);
        // The sample count is looked up by timestamp only, unscaled.
        numWindSamples = wss.getWindSpeedSampleCnt(timestamp);
    }
    
    private float handleNaN(float value, float dflt) {
        return Float.isNaN(value) ? dflt : value;
    }
    
    /**
     * Overloads rather than overrides equals(Object). Every one of the 18 fields must match.
     */
    public boolean equals(WeatherStationPacketLvl1 pkt) {
        return (pkt.avgWindDir==this.avgWindDir &&
                pkt.avgWindSpeed==this.avgWindSpeed &&
                pkt.lat==this.lat &&
                pkt.lng==this.lng &&
                pkt.maxWindSpeed==this.maxWindSpeed &&
                pkt.pressure==this.pressure &&
                pkt.temp==this.temp &&
                pkt.numWindSamples==this.numWindSamples &&
                pkt.hour==this.hour &&
                pkt.minute==this.minute &&
                pkt.second==this.second &&
                pkt.day==this.day &&
                pkt.month==this.month &&
                pkt.year==this.year &&
                pkt.stdWindSpeed==this.stdWindSpeed &&
                pkt.stdWindDir==this.stdWindDir &&
                pkt.version==this.version &&
                pkt.flags==this.flags);
    }

    @Override
    public byte[] getBytes() {
        ByteOutputStream bytes = new ByteOutputStream();
        // The packet type id goes first, as 4 bytes, low byte first.
        bytes.write(PayloadPacketType.WEATHER_STATION_ENHANCED.getInt() & 0xff);
        bytes.write((PayloadPacketType.WEATHER_STATION_ENHANCED.getInt() & 0xff00) >> 8);
        bytes.write((PayloadPacketType.WEATHER_STATION_ENHANCED.getInt() & 0xff0000) >> 16);
        bytes.write((PayloadPacketType.WEATHER_STATION_ENHANCED.getInt() & 0xff000000) >> 24);
        bytes.write(version & 0xff);            //2
        bytes.write((version & 0xff00) >> 8);   //2
        bytes.write(flags & 0xff);              //2
        bytes.write((flags & 0xff00) >> 8);     //2
        // Two-byte fields are written low byte first, from the two's-complement bits. A
        // temperature of -5 is written as FB FF.
        bytes.write(temp & 0xff);               //2
        bytes.write((temp & 0xff00) >> 8);      //2
        bytes.write(pressure & 0xff);           //2
        bytes.write((pressure & 0xff00) >> 8);  //2
        bytes.write(lat & 0xff);                //4
        bytes.write((lat & 0xff00) >> 8);       //4
        bytes.write((lat & 0xff0000) >> 16);    //4
        bytes.write((lat & 0xff000000) >> 24);  //4
        bytes.write(lng & 0xff);                //4
        bytes.write((lng & 0xff00) >> 8);       //4
        bytes.write((lng & 0xff0000) >> 16);    //4
        bytes.write((lng & 0xff000000) >> 24);  //4
        bytes.write(avgWindSpeed & 0xff);       //2
        bytes.write((avgWindSpeed & 0xff00) >> 8);  //2
        bytes.write(maxWindSpeed & 0xff);       //2
        bytes.write((maxWindSpeed & 0xff00) >> 8);  //2
        bytes.write(stdWindSpeed & 0xff);       //2
        bytes.write((stdWindSpeed & 0xff00) >> 8);  //2
        bytes.write(avgWindDir & 0xff);             //2
        bytes.write((avgWindDir & 0xff00) >> 8);    //2
        bytes.write(stdWindDir & 0xff);             //2
        bytes.write((stdWindDir & 0xff00) >> 8);    //2
        bytes.write(numWindSamples & 0xff);         //2
        bytes.write((numWindSamples & 0xff00) >> 8);//2
        // Hour, minute, second, day and month get one byte each, written unmasked.
        bytes.write(hour);                      //1
        bytes.write(minute);                    //1
        bytes.write(second);                    //1
        bytes.write(day);                       //1
        bytes.write(month);                     //1
        // The year takes two bytes, low byte first.
        bytes.write(year & 0xff);               //2
        bytes.write((year & 0xff00) >> 8);      //2

        return bytes.getBytes();
    }

}
