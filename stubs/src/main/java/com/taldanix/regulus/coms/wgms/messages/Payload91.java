// Stand-in for the Regulus runtime's wgms Payload91 (the P91 packet): a header of its own, 0x91, the payload
// type, reporting address, data format, default parser, delivery priority and the content's length
// (little-endian), then the content.
package com.taldanix.regulus.coms.wgms.messages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Payload91 {

    public static final int HEADER_SIZE = 8;

    private int payload91Type;
    private int reportingAddress;
    private int dataFormat;
    private int defaultParser;
    private int deliveryPriority;
    private byte[] content = new byte[0];

    public void setPayload91Type(int v) {
        payload91Type = v;
    }

    public void setReportingAddress(int v) {
        reportingAddress = v;
    }

    public void setDataFormat(int v) {
        dataFormat = v;
    }

    public void setDefaultParser(int v) {
        defaultParser = v;
    }

    public void setDeliveryPriority(int v) {
        deliveryPriority = v;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public byte[] getBytes() {
        return ByteBuffer.allocate(HEADER_SIZE + content.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x91).put((byte) payload91Type).put((byte) reportingAddress).put((byte) dataFormat)
                .put((byte) defaultParser).put((byte) deliveryPriority).putShort((short) content.length).put(content).array();
    }
}
