// Stand-in for the maker's com.taldanix.datarep.FloatValue: a float sample and its time.
package com.taldanix.datarep;

public class FloatValue {

    private long time;
    private float value;

    public FloatValue() {
        this(0, Float.NaN);
    }

    public FloatValue(long time, float value) {
        this.time = time;
        this.value = value;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
