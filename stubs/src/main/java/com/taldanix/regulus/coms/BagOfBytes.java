// Stand-in for the Regulus runtime's BagOfBytes: the bytes of a message.
package com.taldanix.regulus.coms;

public class BagOfBytes {

    public final byte[] bytes;

    public BagOfBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
