/*
 * Packs one recording window of weather-station readings, plus a position and a time, into a fixed
 * 32-byte little-endian record, and reads such a record back. The sampling constructor asks the
 * station for its averages, standard deviations, gust, gust direction and sample count, then
 * scales each to a whole number. The byte-array constructor and getBytes walk the same field
 * order, so any change to one must be made to the other. size and toString both rebuild the bytes
 * through getBytes.
 */
package com.taldanix.regulus.airmar.coms.messages;

import com.taldanix.datarep.FloatValue;
import com.taldanix.math.LLT;
import com.taldanix.regulus.airmar.services.AirmarWeatherStation;
import com.taldanix.regulus.coms.wgms.messages.ByteMessage;
import com.taldanix.regulus.services.LocationProvider;
import com.taldanix.util.ByteUtilities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

public class WeatherStationData implements ByteMessage {

    /**
     * Sum of the layout below: 4+4+4 for position and time, six 2-byte statistics, two 1-byte gust
     * time parts, then three more 2-byte fields. getBytes returns the whole buffer, so every
     * encoding is this long.
     */
    private static final int MESSAGE_SIZE = 32;

    /**
     * The position reading times 600000, truncated toward zero: 45.5 becomes 27300000.
     */
    private int lat;
    private int lng;
    /**
     * Whole seconds from the millisecond timestamp: 12345678 ms gives 12345.
     */
    private int time;
    /**
     * The statistic fields hold tenths of the reading, except pressure, which holds
     * ten-thousandths. Each one is written as 2 bytes. Decoding sign-extends, so only values from
     * -32768 to 32767 come back unchanged.
     */
    private int avgTemp;
    private int avgPress;
    private int avgWindSpeed;
    private int stdDevWindSpeed;
    private int avgWindDir;
    private int stdDevWindDir;
    /**
     * UTC hour and minute of the gust. Both stay 0 when the gust has no time.
     */
    private int gustTimeHH;
    private int gustTimeMM;
    private int gustSpeed;
    private int gustDir;
    private int numWindSamples;

    /**
     * Leaves every field 0, for callers that fill the record through the setters.
     */
    public WeatherStationData() {
    }

    /**
     * 32 Bytes
     * 4 bytes lat
     * 4 bytes lng
     * 4 bytes timestamp
     * 2 bytes avg_temp
     * 2 bytes avg_pressure
     * 2 bytes avg_wind_sp
     * 2 bytes std_dev_wind_sp
     * 2 bytes avg_wind_dir
     * 2 bytes std_dev_wind_dir
     * 1 byte  gust_HH
     * 1 byte  gust_MM
     * 2 bytes gust_sp
     * 2 bytes gust_dir
     * 2 bytes #_of_wind_samples
     */
    public WeatherStationData(int recordTimeMinutes, long timestamp, AirmarWeatherStation wss, LocationProvider lp) {
        // Without a location provider the position is encoded as 0,0.
        if (lp != null) {
            LLT ll = lp.getLocation().get();
            lat = (int) (ll.getLatitude() * 600000d);
            lng = (int) (ll.getLongitude() * 600000d);
        } else {
            lat = 0;
            lng = 0;
        }

        time = (int) (timestamp / 1000L);
        // A NaN reading is replaced by 999 before scaling, so a missing temperature encodes as
        // 9990. The cast truncates: 21.37 becomes 213.7, then 213.
        avgTemp = (int) (handleNaN(wss.averageTemperature(recordTimeMinutes, timestamp), 999) * 10f);
        // A missing pressure becomes 0.9999, which encodes as 9999.
        avgPress = (int) (handleNaN(wss.averagePressure(recordTimeMinutes, timestamp), 0.9999f) * 10000f);
        avgWindSpeed = (int) (handleNaN(wss.averageWindSpeed(recordTimeMinutes, timestamp), 999) * 10f);
        stdDevWindSpeed = (int) (handleNaN(wss.standardDeviationWindSpeed(recordTimeMinutes, timestamp), 999) * 10f);
        avgWindDir = (int) (handleNaN(wss.averageWindDirection(recordTimeMinutes, timestamp), 999) * 10f);
        stdDevWindDir = (int) (handleNaN(wss.standardDeviationWindDirection(recordTimeMinutes, timestamp), 999) * 10f);
        FloatValue gust = wss.getGust(recordTimeMinutes, timestamp);
        // A gust time of 0 means no gust time, and gustTimeHH/MM keep their default of 0.
        if (gust.getTime() != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(gust.getTime());
            // Changing the zone after setting the instant keeps the instant and recomputes the
            // fields in UTC, so the hour and minute are UTC.
            cal.setTimeZone(TimeZone.getTimeZone("UTC"));
            gustTimeHH = cal.get(Calendar.HOUR_OF_DAY);
            gustTimeMM = cal.get(Calendar.MINUTE);
        }
        gustSpeed = (int) (handleNaN(gust.getValue(), 999) * 10f);
        // The gust direction is looked up by timestamp only, not by recording window.
        gustDir = (int) (handleNaN(wss.getGustDirection(timestamp), 999) * 10f);

        // Stored as a raw count, not scaled.
        numWindSamples = wss.getWindSpeedSampleCnt(timestamp);
    }

    public WeatherStationData(byte[] data) {
        // Reads the same order getBytes writes. Fewer than 32 bytes makes ByteBuffer throw
        // BufferUnderflowException.
        ByteBuffer buff = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        lat = buff.getInt();
        lng = buff.getInt();
        time = buff.getInt();
        avgTemp = buff.getShort();
        avgPress = buff.getShort();
        avgWindSpeed = buff.getShort();
        stdDevWindSpeed = buff.getShort();
        avgWindDir = buff.getShort();
        stdDevWindDir = buff.getShort();
        // Masking keeps the 1-byte fields in the range 0..255 instead of sign-extending them.
        gustTimeHH = buff.get() & 0xFF;
        gustTimeMM = buff.get() & 0xFF;
        gustSpeed = buff.getShort();
        gustDir = buff.getShort();
        numWindSamples = buff.getShort();
    }
    
    /**
     * Lets each reading fall back to its own sentinel before scaling.
     */
    private float handleNaN(float value, float dflt) {
        return Float.isNaN(value) ? dflt : value;
    }

    public byte[] getBytes() {
        ByteBuffer buff = ByteBuffer.allocate(MESSAGE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buff.clear();
        buff.rewind();
        buff.putInt(lat);
        buff.putInt(lng);
        buff.putInt(time);
        // The 2-byte fields go through ByteUtilities rather than the buffer, so the buffer's byte
        // order does not apply to them.
        buff.put(getShortByte(avgTemp));
        buff.put(getShortByte(avgPress));
        buff.put(getShortByte(avgWindSpeed));
        buff.put(getShortByte(stdDevWindSpeed));
        buff.put(getShortByte(avgWindDir));
        buff.put(getShortByte(stdDevWindDir));
        // The cast keeps only the low 8 bits.
        buff.put((byte) gustTimeHH);
        buff.put((byte) gustTimeMM);
        buff.put(getShortByte(gustSpeed));
        buff.put(getShortByte(gustDir));
        buff.put(getShortByte(numWindSamples));
        return buff.array();
    }

    /**
     * Encodes the value into a fresh 2-byte array starting at index 0.
     */
    private byte[] getShortByte(int val) {
        byte[] data = new byte[2];
        ByteUtilities.putShort(val, data, 0);
        return data;
    }

    @Override
    public int size() {
        // Encodes the whole record just to measure it, so the result is MESSAGE_SIZE.
        return getBytes().length;
    }

    @Override
    public String toString() {
        // Builds a hex dump of the encoded bytes, such as "0A FF ...", and appends it after the
        // field values.
        String bytesStr = "";
        for (byte b : getBytes()) {
            bytesStr += String.format("%02X ", b);
        }
        return String.format("lat,%d,lng,%d,time,%d,temp,%d,press,%d,avgSpd,%d,stdSpd,%d,avgDir,%d,stdDir,%d,gstTimeHH,%d,gstTimeMM,%d,gstSpd,%d,gstDir,%d,samples,%d,%dbytes,{%s}",
                lat, lng, time, avgTemp, avgPress, avgWindSpeed, stdDevWindSpeed, avgWindDir, stdDevWindDir, gustTimeHH, gustTimeMM, gustSpeed, gustDir, numWindSamples, size(), bytesStr.trim());
    }

    public int getLat() {
        return lat;
    }

    public void setLat(int lat) {
        this.lat = lat;
    }

    public int getLng() {
        return lng;
    }

    public void setLng(int lng) {
        this.lng = lng;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getAvgTemp() {
        return avgTemp;
    }

    public void setAvgTemp(int avgTemp) {
        this.avgTemp = avgTemp;
    }

    public int getAvgPress() {
        return avgPress;
    }

    public void setAvgPress(int avgPress) {
        this.avgPress = avgPress;
    }

    public int getAvgWindSpeed() {
        return avgWindSpeed;
    }

    public void setAvgWindSpeed(int avgWindSpeed) {
        this.avgWindSpeed = avgWindSpeed;
    }

    public int getStdDevWindSpeed() {
        return stdDevWindSpeed;
    }

    public void setStdDevWindSpeed(int stdDevWindSpeed) {
        this.stdDevWindSpeed = stdDevWindSpeed;
    }

    public int getAvgWindDir() {
        return avgWindDir;
    }

    public void setAvgWindDir(int avgWindDir) {
        this.avgWindDir = avgWindDir;
    }

    public int getStdDevWindDir() {
        return stdDevWindDir;
    }

    public void setStdDevWindDir(int stdDevWindDir) {
        this.stdDevWindDir = stdDevWindDir;
    }

    public int getGustTimeHH() {
        return gustTimeHH;
    }

    public void setGustTimeHH(int gustTimeHH) {
        this.gustTimeHH = gustTimeHH;
    }

    public int getGustTimeMM() {
        return gustTimeMM;
    }

    public void setGustTimeMM(int gustTimeMM) {
        this.gustTimeMM = gustTimeMM;
    }

    public int getGustSpeed() {
        return gustSpeed;
    }

    public void setGustSpeed(int gustSpeed) {
        this.gustSpeed = gustSpeed;
    }

    public int getGustDir() {
        return gustDir;
    }

    public void setGustDir(int gustDir) {
        this.gustDir = gustDir;
    }

    public int getNumWindSamples() {
        return numWindSamples;
    }

    public void setNumWindSamples(int numWindSamples) {
        this.numWindSamples = numWindSamples;
    }

    @Override
    public int hashCode() {
        // Mixes in the same 14 fields that equals compares, so equal records hash alike.
        int hash = 5;
        hash = 71 * hash + this.lat;
        hash = 71 * hash + this.lng;
        hash = 71 * hash + this.time;
        hash = 71 * hash + this.avgTemp;
        hash = 71 * hash + this.avgPress;
        hash = 71 * hash + this.avgWindSpeed;
        hash = 71 * hash + this.stdDevWindSpeed;
        hash = 71 * hash + this.avgWindDir;
        hash = 71 * hash + this.stdDevWindDir;
        hash = 71 * hash + this.gustTimeHH;
        hash = 71 * hash + this.gustTimeMM;
        hash = 71 * hash + this.gustSpeed;
        hash = 71 * hash + this.gustDir;
        hash = 71 * hash + this.numWindSamples;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance is never equal to this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WeatherStationData other = (WeatherStationData) obj;
        if (this.lat != other.lat) {
            return false;
        }
        if (this.lng != other.lng) {
            return false;
        }
        if (this.time != other.time) {
            return false;
        }
        if (this.avgTemp != other.avgTemp) {
            return false;
        }
        if (this.avgPress != other.avgPress) {
            return false;
        }
        if (this.avgWindSpeed != other.avgWindSpeed) {
            return false;
        }
        if (this.stdDevWindSpeed != other.stdDevWindSpeed) {
            return false;
        }
        if (this.avgWindDir != other.avgWindDir) {
            return false;
        }
        if (this.stdDevWindDir != other.stdDevWindDir) {
            return false;
        }
        if (this.gustTimeHH != other.gustTimeHH) {
            return false;
        }
        if (this.gustTimeMM != other.gustTimeMM) {
            return false;
        }
        if (this.gustSpeed != other.gustSpeed) {
            return false;
        }
        if (this.gustDir != other.gustDir) {
            return false;
        }
        if (this.numWindSamples != other.numWindSamples) {
            return false;
        }
        return true;
    }

}
