// Stand-in for the maker's com.taldanix.util.FileUtilities.
package com.taldanix.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class FileUtilities {

    private FileUtilities() {
    }

    public static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // nothing left to do with it
        }
    }

    /** The bytes at url, or null when there is no such resource. */
    public static byte[] loadToByteArray(URL url) {
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
