// Stand-in for the Regulus runtime's LogEntry: one entry of a Log.
package com.taldanix.regulus.logging;

import com.taldanix.logging.Util;
import com.taldanix.util.ISO8601Date;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LogEntry {

    private final long time;
    private final Log.Level level;
    private final String tag;
    private final Object[] message;

    public LogEntry(long time, Log.Level level, String tag, Object[] message) {
        this.time = time;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    public String getTag() {
        return tag;
    }

    public Object getMessage() {
        return message;
    }

    /** The time, the level, then each message part in double quotes, joined by commas. */
    public String toCsv() {
        return ISO8601Date.toString(time) + "," + level + ","
                + parts(message).map(p -> "\"" + p + "\"").collect(Collectors.joining(","));
    }

    private static Stream<Object> parts(Object[] msgs) {
        return Arrays.stream(msgs).flatMap(m -> m instanceof Object[] ? parts((Object[]) m) : Stream.of(m));
    }

    @Override
    public String toString() {
        return ISO8601Date.toString(time) + " " + level + " " + (tag == null ? "" : tag + ": ") + Util.msgsToString(true, message);
    }
}
