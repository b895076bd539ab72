// Stand-in for the Regulus runtime's RegulusMessage: a message to shore and its type.
package com.taldanix.regulus.coms;

public class RegulusMessage {

    public enum Type {
        SENSOR_DATA
    }

    public final BagOfBytes payload;
    public final Type type;

    public RegulusMessage(BagOfBytes payload, Type type) {
        this.payload = payload;
        this.type = type;
    }
}
