/*
 * Angle sample stored by MyAngleTimeline; the no-argument constructor gives time 0, value 0.
 */
package com.taldanix.regulus.airmar.data;

import com.taldanix.datarep.AngleValue;

public class MyAngleValue extends AngleValue
{
    public MyAngleValue(long t, float v) {
        super(t, v);
    }

    public MyAngleValue() {
        this(0, 0.0f);
    }
}
