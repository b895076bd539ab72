// Stand-in for the Regulus runtime's wgms Level1Message: the content carried by a Level2Message.
package com.taldanix.regulus.coms.wgms.messages;

public abstract class Level1Message {

    private final byte[] content;

    protected Level1Message(byte[] content) {
        this.content = content;
    }

    public byte[] getBytes() {
        return content;
    }
}
