// Stand-in for the maker's com.taldanix.util.ExceptionUtils: a throwable with its stack trace as text.
package com.taldanix.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    public static String toString(Throwable t) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
