// Stand-in for the maker's com.taldanix.util.ByteOutputStream.
package com.taldanix.util;

import java.io.ByteArrayOutputStream;

public class ByteOutputStream extends ByteArrayOutputStream {

    public byte[] getBytes() {
        return toByteArray();
    }
}
