package com.taldanix.regulus.airmar.data;

import com.taldanix.datarep.DataOriginKind;
import com.taldanix.datarep.PrimitiveTimeline;
import com.taldanix.datarep.Vector2D;

/**
 * Bounded timeline of angle samples with circular averaging and deviation over a time span.
 */
public class MyAngleTimeline extends PrimitiveTimeline<MyAngleValue>
{
    public MyAngleTimeline()
    {
        super(MyAngleValue.class, DataOriginKind.Measured);
    }

    /**
     * Soft cap: the next insert that exceeds it trims the oldest samples.
     */
    private int maxSamples = 1800;

    public MyAngleTimeline setMaxSamples(int n)
    {
        // Lowering the cap removes nothing until the next insert.
        maxSamples = n;
        return this;
    }

    public int getMaxSamples() {
        return maxSamples;
    }

    public void insert(long t, float v) {
        insert(new MyAngleValue(t, v));
        // Trims by a third so it does not trim on every insert. With 1800, the 1801st sample
        // removes 600 and leaves 1201.
        if (size() > maxSamples) {
            deleteOldestN(size() / 3);
        }
    }

    public void insert(long t, double v) {
        insert(t, (float) v);
    }

    /**
     * Compute the circular average of all angle samples between t0 and t1.
     * @param t0 Span inclusive lower bound.
     * @param t1 Span exclusive upper bound.
     * @return Average value or NaN if there
     * are no samples in the given time range.
     */
    public float pointAverage(long t0, long t1) {

        // Reversed bounds are accepted and swapped.
        if (t1 < t0) {
            long t = t0;
            t0 = t1;
            t1 = t;
        }

        if (isEmpty()) {
            return Float.NaN;
        }

        final long tmin = startTime();
        if (t1 <= tmin) {
            return Float.NaN;
        }
        if (t0 < tmin) {
            t0 = tmin;
        }

        final long tmax = endTime();
        if (t0 >= tmax) {
            return Float.NaN;
        }
        if (t1 > tmax) {
            t1 = tmax;
        }

        // Span is clamped to the stored samples, so bounds at or past either end use the array
        // edges directly.
        int slot0 = (t0 <= tmin) ? 0 : slot(t0);
        int slot1 = (t1 >= tmax) ? used : slot(t1);

        if (slot0 == slot1) {
            return Float.NaN;
        }

        Vector2D sumAngle = new Vector2D();
        // Summing vectors instead of raw angles keeps samples on either side of the wrap point
        // from averaging to the opposite direction.
        for (int i = slot0; i < slot1; i++) {
            sumAngle = sumAngle.add(new Vector2D(timeline[i].getValue()));
        }
        return (float) sumAngle.getAngle();
    }


    /**
     * Compute the standard deviation of angle samples over period starting at t0
     * up to and not including t1.
     * @param t0 Span inclusive lower bound.
     * @param t1 Span exclusive upper bound.
     * @return Standard deviation value or NaN if there
     * are no samples in the given time range.
     */
    public float standardDeviation(long t0, long t1) {

        // Called before the swap because pointAverage swaps reversed bounds itself.
        final float average = pointAverage(t0, t1);

        if (t1 < t0) {
            long t = t0;
            t0 = t1;
            t1 = t;
        }

        if (isEmpty()) {
            return Float.NaN;
        }

        final long tmin = startTime();
        if (t1 <= tmin) {
            return Float.NaN;
        }
        if (t0 < tmin) {
            t0 = tmin;
        }

        final long tmax = endTime();
        if (t0 >= tmax) {
            return Float.NaN;
        }
        if (t1 > tmax) {
            t1 = tmax;
        }

        int slot0 = (t0 <= tmin) ? 0 : slot(t0);
        int slot1 = (t1 >= tmax) ? used : slot(t1);

        if (slot0 == slot1) {
            return Float.NaN;
        }

        double sum = 0.0f;
        Vector2D avgVector = new Vector2D(average);
        for (int i = slot0; i < slot1; i++) {
            // Deviation is the angle between vectors, so it is measured around the circle. The sum
            // divides by the sample count.
            double dv = avgVector.getAngle(new Vector2D(timeline[i].getValue()));
            sum += dv * dv;
        }
        return (float) Math.sqrt(sum / (slot1 - slot0));
    }

}
