// Stand-in for the Regulus runtime's wgms PayloadPacketType: the payload packet kinds, with their numbers.
package com.taldanix.regulus.coms.wgms.messages;

public enum PayloadPacketType {
    WEATHER_STATION_ENHANCED(0x0C);

    private final int value;

    PayloadPacketType(int value) {
        this.value = value;
    }

    public int getInt() {
        return value;
    }
}
