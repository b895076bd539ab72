/*
 * Checks that Zalg.contains finds a pattern anywhere in the text, including after a partial false
 * start, and that an empty pattern matches any text. It also checks that a cut-short text or an
 * empty text does not match.
 */
package com.taldanix.regulus.services.logalarmreporter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ZalgTest {

    @Test
    public void findsAPatternWhereverItStands() {
        assertTrue(Zalg.contains("AMPSComms: port 3", "AMPSComms"));
        assertTrue(Zalg.contains("log AMPSComms: port 3", "AMPSComms"));
        assertTrue(Zalg.contains("from AMPSComms", "AMPSComms"));
        // The first aaa match breaks at the fourth character, so the search must restart one place
        // on.
        assertTrue(Zalg.contains("aaaab", "aaab"));
        assertTrue(Zalg.contains("abc", ""));
        assertFalse(Zalg.contains("from AMPSComm", "AMPSComms"));
        assertFalse(Zalg.contains("AMPS", "AMPSComms"));
        // The text is CommsAMPS, which holds the pattern's tail and head but never the whole.
        assertFalse(Zalg.contains("AMPSCommsAMPS".substring(4), "AMPSComms"));
        assertFalse(Zalg.contains("", "a"));
    }
}
