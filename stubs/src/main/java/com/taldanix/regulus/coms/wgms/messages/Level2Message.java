// Stand-in for the Regulus runtime's wgms Level2Message (the P80 packet): a header of its own, the type code,
// the parameter and the content's length (little-endian), then the content.
package com.taldanix.regulus.coms.wgms.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Level2Message {

    protected Level1Message content;
    private final Level2Type type;
    private final int parameter;

    public Level2Message(Level2Type type, int parameter) {
        this.type = type;
        this.parameter = parameter;
    }

    public void setContent(Level1Message content) {
        this.content = content;
    }

    public byte[] getBytes() {
        byte[] body = content.getBytes();
        return ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type.code).put((byte) parameter).putShort((short) body.length).put(body).array();
    }
}
