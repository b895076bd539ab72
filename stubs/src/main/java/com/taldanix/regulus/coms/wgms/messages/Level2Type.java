// Stand-in for the Regulus runtime's wgms Level2Type: the kind of a Level2Message, with its code.
package com.taldanix.regulus.coms.wgms.messages;

public enum Level2Type {
    PAYLOAD_TELEMETRY(0x80);

    public final int code;

    Level2Type(int code) {
        this.code = code;
    }
}
