/*
 * Lists the sentence IDs the sensor can be told to emit, each with a description, a maximum
 * character length, a required frequency and a mandatory flag. ConfigurationHandler maps a matched
 * ID to a constant through valueOf. It then refuses to remove mandatory constants or to give them
 * another frequency. Its output is sorted in this declaration order.
 */
package com.taldanix.regulus.airmar.data;

public enum AirmarNmeaEnum {
    DTM("DTM", "Datum Reference", 47, 0, false),
    /**
     * Exactly six constants are mandatory (ZDA, GGA, HDG, XDRB, XDRA, MDA), each with frequency
     * 10, matching the ":1:10" entries in DEFAULT_SENTENCES.
     */
    ZDA("ZDA", "Time and Date", 38, 10, true),
    GGA("GGA", "GPS Fix Data", 82, 10, true),
    GLL("GLL", "Geographic Position – Latitude/Longitude", 48, 0, false),
    HDG("HDG", "Heading, Deviation and Variation", 33, 10, true),
    HDT("HDT", "Heading relative to True North", 19, 0, false),
    ROT("ROT", "Rate of Turn", 22, 0, false),
    VTG("VTG", "Course Over Ground and Ground Speed", 42, 0, false),
    VWR("VWR", "Relative Wind Speed and Angle", 41, 0, false),
    VWT("VWT", "True Wind Speed and Angle", 41, 0, false),
    MWD("MWD", "Wind Direction and Speed, with respect to north1", 41, 0, false),
    MWVR("MWVR", "Wind Speed and Angle, in relation to the vessel’s bow/centerline (relative)", 28, 0, false),
    MWVT("MWVT", "Wind Speed and Angle, in relation to the vessel’s bow/centerline (theoretical) 1", 28, 0, false),
    GSA("GSA", "GNSS DOP and Active Satellites", 66, 0, false),
    GSV("GSV", "GNSS Satellites in View", 70, 0, false),
    RMC("RMC", "Recommended Minimum Specific GNSS Data", 74, 0, false),
    XDRB("XDRB", "Transducer Measurements: vessel attitude (pitch and roll)", 43, 10, true),
    XDRA("XDRA", "Transducer Measurements: wind chill, heat index, and station pressure", 74, 10, true),
    MDA("MDA", "Meteorological Composite. Barometric pressure, air temperature, "
        + "relative humidity, dew point, wind direction, wind speed", 81, 10, true),
    /**
     * ALL has zero length and frequency and is not mandatory; the sentence regex includes it, so
     * valueOf accepts it.
     */
    ALL("ALL", "Select all sentences", 0, 0, false);
    
    private final String command;
    private final String description;
    private final int maxCharLength;
    /**
     * Compared as a string with a command's frequency group, so "GGA:1:20" is rejected for GGA
     * because "20" differs from "10".
     */
    private final int reqFrequency;
    private final boolean isMandatory;

    private AirmarNmeaEnum(String command, String description, int maxLength,
            int reqFrequency, boolean isMandatory) {
        this.command = command;
        this.description = description;
        this.maxCharLength = maxLength;
        this.reqFrequency = reqFrequency;
        this.isMandatory = isMandatory;
    }
    
    /**
     * Holds no prefix; getPrefixCommands appends ':' and the stored option after it.
     */
    public String getCommand() {
        return command;
    }

    public String getDescription() {
        return description;
    }

    public int getMaxCharLength() {
        return maxCharLength;
    }

    public int getReqFrequency() {
        return reqFrequency;
    }
    
    public boolean isMandatory() {
        return isMandatory;
    }
    
}
