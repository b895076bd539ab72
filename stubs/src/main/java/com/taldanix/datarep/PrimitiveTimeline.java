// Stand-in for the maker's com.taldanix.datarep.PrimitiveTimeline: samples kept in time order in an array.
package com.taldanix.datarep;

import java.lang.reflect.Array;
import java.util.Arrays;

public class PrimitiveTimeline<T extends FloatValue> {

    protected T[] timeline;
    protected int used;

    @SuppressWarnings("unchecked")
    public PrimitiveTimeline(Class<T> type, DataOriginKind origin) {
        this.timeline = (T[]) Array.newInstance(type, 16);
    }

    public synchronized void insert(T sample) {
        if (used == timeline.length) {
            timeline = Arrays.copyOf(timeline, used * 2);
        }
        int at = slot(sample.getTime() + 1);
        System.arraycopy(timeline, at, timeline, at + 1, used - at);
        timeline[at] = sample;
        used++;
    }

    /** The first index whose sample is at or after t (used when there is none). */
    public synchronized int slot(long t) {
        int lo = 0;
        int hi = used;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (timeline[mid].getTime() < t) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    public int size() {
        return used;
    }

    public boolean isEmpty() {
        return used == 0;
    }

    public long startTime() {
        return timeline[0].getTime();
    }

    public long endTime() {
        return timeline[used - 1].getTime();
    }

    public synchronized void deleteOldestN(int n) {
        n = Math.min(n, used);
        System.arraycopy(timeline, n, timeline, 0, used - n);
        Arrays.fill(timeline, used - n, used, null);
        used -= n;
    }

    public synchronized void deleteBefore(long t) {
        deleteOldestN(slot(t));
    }

    public synchronized void clear() {
        deleteOldestN(used);
    }

    /** Every caller turns interpolation off; the stand-in never interpolates. */
    public void setDoInterpolation(boolean on) {
    }

    /** The latest sample at or before t, or null when there is none. */
    public synchronized FloatValue getAt(long t) {
        int at = slot(t + 1);
        return at == 0 ? null : timeline[at - 1];
    }
}
