// Stand-in for the maker's com.taldanix.datarep.DataOriginKind: where a timeline's data come from.
package com.taldanix.datarep;

public enum DataOriginKind {
    Measured
}
