// Stand-in for the maker's com.taldanix.datarep.AngleValue: a sample of an angle in degrees.
package com.taldanix.datarep;

public class AngleValue extends FloatValue {

    public AngleValue(long time, float degrees) {
        super(time, degrees);
    }
}
