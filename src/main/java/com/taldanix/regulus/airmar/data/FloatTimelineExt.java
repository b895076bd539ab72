package com.taldanix.regulus.airmar.data;

import com.taldanix.datarep.FloatTimeline;
import com.taldanix.datarep.FloatValue;

public class FloatTimelineExt extends FloatTimeline {

    /**
     * Computes the sample slot whose value is maximum among the samples which fall in
     * the given time range.
     * @param t0 Span inclusive lower bound.
     * @param t1 Span exclusive upper bound.
     * @return float value, whose value is the max. If there are no samples in the range, it returns 
     * EMPTY_DATA.
     */
    public FloatValue maxValueSlot(long t0, long t1) {

        final FloatValue EMPTY_DATA = new FloatValue();

        // Reversed bounds are swapped, so argument order does not matter.
        if (t1 < t0) {
            long t = t0;
            t0 = t1;
            t1 = t;
        }

        if (isEmpty())
            return EMPTY_DATA;

        final long tmin = startTime();
        if (t1 <= tmin)
            return EMPTY_DATA;

        final long tmax = endTime();
        if (t0 >= tmax)
            return EMPTY_DATA;

        int slot0 = (t0 <= tmin) ? 0 : slot(t0);
        // When t1 is at or past the end, slot1 is used, so every stored sample is included.
        int slot1 = (t1 >= tmax) ? used : slot(t1);
        if (slot0 == slot1)
            return EMPTY_DATA;

        float max = timeline[slot0].getValue();
        int slotMax = slot0;
        while(++slot0 < slot1)
        {
            final float v = timeline[slot0].getValue();
            // The strict comparison keeps the earliest slot when values tie.
            if (v > max) {
                max = v;
                slotMax = slot0;
            }
        }

        // Returns the stored sample itself, so its time is when the maximum was recorded.
        return timeline[slotMax];
    }

    /**
     * Computes the number of Sample values existing between the specified timestamps.
     * @param t0 Beginning time
     * @param t1 Ending time
     * @return Returns the number of samples between t0 and t1
     */
    public int sampleCount(long t0, long t1) {

        if (t1 < t0) {
            long t = t0;
            t0 = t1;
            t1 = t;
        }

        if (isEmpty()) {
            return 0;
        }

        final long tmin = startTime();
        if (t1 <= tmin) {
            return 0;
        }
        if (t0 < tmin) {
            t0 = tmin;
        }

        final long tmax = endTime();
        if (t0 >= tmax) {
            return 0;
        }
        if (t1 > tmax) {
            t1 = tmax;
        }

        int slot0 = (t0 <= tmin) ? 0 : slot(t0);
        int slot1 = (t1 >= tmax) ? used : slot(t1);

        if(slot0 == slot1)
        {
            return 0;
        }

        // Counts slots from slot0 up to, but not including, slot1.
        return slot1-slot0;
    }
}
