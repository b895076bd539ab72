/*
 * Holds one alarm id with its priority and first matched line, counts its observations and times
 * the gap between the last two. The counter and timestamps are guarded by the object lock, while
 * the priority is volatile and read without it. All three string forms read the count through its
 * synchronized getter.
 */
package com.taldanix.regulus.services.logalarmreporter;

import com.taldanix.regulus.services.logalarmreporter.RegexAlarm.AlarmPriority;

import static java.util.concurrent.TimeUnit.NANOSECONDS;

/**
 * One kind of alarm seen in the log: the line it was first seen in, how often it was seen
 * and the time between its last two observations.
 */
public class ParsedLogAlarm {

    private final String id;
    private final String line;
    private volatile AlarmPriority priority;
    /**
     * The construction itself is the first observation, so a new alarm reports x1.
     */
    private long count = 1;
    private long lastObservationNanos = System.nanoTime();
    private long lastObservationDeltaNanos = 0;

    public ParsedLogAlarm(String id, AlarmPriority priority, String line) {
        this.id = id;
        this.priority = priority;
        this.line = line;
    }

    public String getId() {
        return id;
    }

    public AlarmPriority getPriority() {
        return priority;
    }

    public void setPriority(AlarmPriority priority) {
        this.priority = priority;
    }

    public synchronized void addNewObservation(long nanoTime) {
        count++;
        // Example: created at nanoTime 1000 and then observed at 4000 gives delta 3000 and count
        // 2; before a second observation the delta stays 0.
        lastObservationDeltaNanos = nanoTime - lastObservationNanos;
        lastObservationNanos = nanoTime;
    }

    public synchronized long getLastObservationDeltaNanos() {
        return lastObservationDeltaNanos;
    }

    public synchronized long getTotalOccurances() {
        return count;
    }

    public String toSimpleString() {
        return id + "(" + priority + ")x" + getTotalOccurances();
    }

    public String toAlarmString() {
        return id + "x" + getTotalOccurances();
    }

    public String toDetailString() {
        // toSeconds truncates, so a gap of 2.9 s shows as 2.
        return "id=" + id + ", priority=" + priority + ", count=" + getTotalOccurances()
                + ", secondsSincePrevious=" + NANOSECONDS.toSeconds(getLastObservationDeltaNanos()) + ", line=" + line;
    }

    @Override
    public String toString() {
        return toDetailString();
    }
}
