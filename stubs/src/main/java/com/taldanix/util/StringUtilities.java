// Stand-in for the maker's com.taldanix.util.StringUtilities.
package com.taldanix.util;

public final class StringUtilities {

    private StringUtilities() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
