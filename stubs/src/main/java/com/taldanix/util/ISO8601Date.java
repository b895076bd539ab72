// Stand-in for the maker's com.taldanix.util.ISO8601Date: UTC times and periods in ISO 8601 form.
package com.taldanix.util;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class ISO8601Date {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private ISO8601Date() {
    }

    public static String toString(long millis) {
        return FORMAT.format(Instant.ofEpochMilli(millis));
    }

    public static String toPeriodString(long millis) {
        return Duration.ofMillis(millis).toString();
    }
}
