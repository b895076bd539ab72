package com.taldanix.regulus.services.logalarmreporter;

/**
 * Substring search by the Z algorithm.
 */
public final class Zalg {

    private Zalg() {
    }

    /**
     * @return true when pattern occurs in text
     */
    public static boolean contains(String text, String pattern) {
        if (pattern.isEmpty()) {
            return true;
        }
        // z[i] is the length of the longest common prefix of s and s.substring(i)
        final String s = pattern + '\0' + text;
        final int m = pattern.length();
        final int[] z = new int[s.length()];
        for (int i = 1, left = 0, right = 0; i < s.length(); i++) {
            if (i < right) {
                z[i] = Math.min(right - i, z[i - left]);
            }
            while (i + z[i] < s.length() && s.charAt(z[i]) == s.charAt(i + z[i])) {
                z[i]++;
            }
            if (i + z[i] > right) {
                left = i;
                right = i + z[i];
            }
            // z[i] >= m means the pattern starts at text index i - m - 1. For "ab" in "cab", s =
            // "ab\0cab" and z[4] = 2, giving index 1.
            if (i > m && z[i] >= m) {
                return true;
            }
        }
        return false;
    }
}
