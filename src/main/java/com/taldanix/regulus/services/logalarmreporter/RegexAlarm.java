/*
 * Pairs an alarm id with a compiled regex, a script action, a result class name and a priority.
 * find turns a matching log line into a new parsed alarm that carries the current id and priority.
 * Pattern, action and priority can be replaced at run time through volatile fields, and
 * toStringOfJson and fromJson write and read the same five keys.
 */
package com.taldanix.regulus.services.logalarmreporter;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * An alarm to look for in the system log: a regex pattern, the script to run when it is found,
 * the class of ParsedLogAlarm it gives and its priority.
 */
public class RegexAlarm {

    /**
     * Priorities are identified by ordinal, from CRITICAL at 0 to COUNT at 4.
     */
    public enum AlarmPriority {
        CRITICAL, HIGH, MEDIUM, LOW, COUNT;

        public static AlarmPriority get(int value) {
            // An index outside 0..4 throws ArrayIndexOutOfBoundsException; isValidPriority(int)
            // tests that same range.
            return values()[value];
        }

        public static int getPriorityVal(String name) {
            // valueOf is case-sensitive and throws IllegalArgumentException on an unknown name,
            // whereas isValidPriority(String) returns false.
            return valueOf(name).ordinal();
        }

        public static boolean isValidPriority(int value) {
            return value >= 0 && value < values().length;
        }

        public static boolean isValidPriority(String name) {
            return Arrays.stream(values()).anyMatch(p -> p.name().equals(name));
        }
    }

    private final String id;
    private final String className;
    private volatile Pattern pattern;
    private volatile String action;
    private volatile AlarmPriority priority;

    public RegexAlarm(String id, String regexPattern, String action, String className, AlarmPriority priority) {
        this.id = id;
        this.pattern = Pattern.compile(regexPattern);
        this.action = action;
        this.className = className;
        this.priority = priority;
    }

    public String getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setPattern(String regexPattern) {
        // The regex is compiled before the assignment, so an invalid one throws
        // PatternSyntaxException and leaves the old pattern in place.
        this.pattern = Pattern.compile(regexPattern);
    }

    public void setPriority(AlarmPriority priority) {
        this.priority = priority;
    }

    /**
     * @return a new ParsedLogAlarm (a ParsedAmpsAlarm when className says so) when the pattern is found in the line, else null
     */
    public ParsedLogAlarm find(String line) {
        Matcher m = pattern.matcher(line);
        // A match anywhere in the line is enough; the whole line need not match.
        if (!m.find()) {
            return null;
        }
        // Only the exact simple name "ParsedAmpsAlarm" selects the port-aware class; any other
        // value, null included, gives a plain ParsedLogAlarm.
        if (ParsedAmpsAlarm.class.getSimpleName().equals(className)) {
            return new ParsedAmpsAlarm(id, priority, line, m);
        }
        return new ParsedLogAlarm(id, priority, line);
    }

    public String toStringOfJson() {
        return Json.createObjectBuilder()
                .add("id", id)
                .add("pattern", pattern.pattern())
                .add("action", action)
                .add("className", className)
                .add("priority", priority.name())
                .build().toString();
    }

    public static RegexAlarm fromJson(JsonObject json) {
        // A missing key makes getString throw, and the priority must be spelled exactly as an enum
        // name.
        return new RegexAlarm(json.getString("id"), json.getString("pattern"), json.getString("action"),
                json.getString("className"), AlarmPriority.valueOf(json.getString("priority")));
    }

    @Override
    public String toString() {
        return toStringOfJson();
    }
}
