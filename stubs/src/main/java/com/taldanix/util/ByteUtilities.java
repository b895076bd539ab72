// Stand-in for the maker's com.taldanix.util.ByteUtilities.
package com.taldanix.util;

public final class ByteUtilities {

    private ByteUtilities() {
    }

    /** Writes the low 16 bits of val little-endian at data[offset]. */
    public static void putShort(int val, byte[] data, int offset) {
        data[offset] = (byte) val;
        data[offset + 1] = (byte) (val >> 8);
    }
}
