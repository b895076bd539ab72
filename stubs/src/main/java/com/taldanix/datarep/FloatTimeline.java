// Stand-in for the maker's com.taldanix.datarep.FloatTimeline: float samples with statistics over [t0, t1);
// a t1 at or after the last sample takes that sample in, as the Airmar timelines do.
package com.taldanix.datarep;

public class FloatTimeline extends PrimitiveTimeline<FloatValue> {

    private int maxSamples = Integer.MAX_VALUE;

    public FloatTimeline() {
        super(FloatValue.class, DataOriginKind.Measured);
    }

    public void setMaxSamples(int n) {
        maxSamples = n;
    }

    public synchronized void insert(long t, float v) {
        insert(new FloatValue(t, v));
        if (size() > maxSamples) {
            deleteOldestN(size() / 3);
        }
    }

    public synchronized float pointAverage(long t0, long t1) {
        int slot0 = slot(t0);
        int slot1 = end(t1);
        if (slot0 >= slot1) {
            return Float.NaN;
        }
        double sum = 0;
        for (int i = slot0; i < slot1; i++) {
            sum += timeline[i].getValue();
        }
        return (float) (sum / (slot1 - slot0));
    }

    /** The standard deviation of the samples in [t0, t1) about the given mean. */
    public synchronized float standardDeviation(float mean, long t0, long t1) {
        int slot0 = slot(t0);
        int slot1 = end(t1);
        if (slot0 >= slot1) {
            return Float.NaN;
        }
        double sum = 0;
        for (int i = slot0; i < slot1; i++) {
            double d = timeline[i].getValue() - mean;
            sum += d * d;
        }
        return (float) Math.sqrt(sum / (slot1 - slot0));
    }

    public synchronized float max(long t0, long t1) {
        float max = Float.NaN;
        for (int i = slot(t0); i < end(t1); i++) {
            if (Float.isNaN(max) || timeline[i].getValue() > max) {
                max = timeline[i].getValue();
            }
        }
        return max;
    }

    private int end(long t1) {
        return isEmpty() || t1 < endTime() ? slot(t1) : used;
    }
}
