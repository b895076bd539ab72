// Stand-in for the maker's com.taldanix.util.TimeInterval: a span of time written as "500ms", "5s", "10m", "3h" or "4d".
package com.taldanix.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeInterval extends Number implements Comparable<TimeInterval> {

    private static final Pattern FORM = Pattern.compile("\\s*(\\d+)\\s*(ms|s|m|h|d)\\s*");
    private static final String[] UNITS = {"d", "h", "m", "s", "ms"};
    private static final long[] MILLIS = {86400000L, 3600000L, 60000L, 1000L, 1L};

    private final long milliseconds;

    public TimeInterval(String text) {
        Matcher m = FORM.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a time interval: " + text);
        }
        int unit = java.util.Arrays.asList(UNITS).indexOf(m.group(2));
        milliseconds = Long.parseLong(m.group(1)) * MILLIS[unit];
    }

    public long getMilliseconds() {
        return milliseconds;
    }

    @Override
    public int intValue() {
        return (int) milliseconds;
    }

    @Override
    public long longValue() {
        return milliseconds;
    }

    @Override
    public float floatValue() {
        return milliseconds;
    }

    @Override
    public double doubleValue() {
        return milliseconds;
    }

    @Override
    public int compareTo(TimeInterval o) {
        return Long.compare(milliseconds, o.milliseconds);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeInterval && ((TimeInterval) o).milliseconds == milliseconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(milliseconds);
    }

    @Override
    public String toString() {
        int unit = 0;
        while (milliseconds % MILLIS[unit] != 0) {
            unit++;
        }
        return milliseconds / MILLIS[unit] + UNITS[unit];
    }
}
