/*
 * Writes one alarm to JSON, reads it back and requires the same JSON. It then matches log lines
 * with the copy that was read, so matching runs on rebuilt state. A second test pins how
 * AlarmPriority maps names and numbers.
 */
package com.taldanix.regulus.services.logalarmreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldanix.regulus.services.logalarmreporter.RegexAlarm.AlarmPriority;

import java.io.StringReader;

import javax.json.Json;

import org.junit.Test;

public class RegexAlarmTest {

    @Test
    public void readsBackItsJsonAndFindsItsPattern() {
        // The pattern holds quotes, a backslash class and the named group port, so the JSON round
        // trip must carry characters that need escaping.
        RegexAlarm alarm = new RegexAlarm("crc", "AMPSComms.*CRC \"error\" on port (?<port>\\d+)", "ffn.getRudder()", "ParsedAmpsAlarm", AlarmPriority.MEDIUM);
        String json = alarm.toStringOfJson();
        RegexAlarm read = RegexAlarm.fromJson(Json.createReader(new StringReader(json)).readObject());
        // Comparing the whole JSON text checks every written field at once.
        assertEquals(json, read.toStringOfJson());

        ParsedLogAlarm found = read.find("x AMPSComms: CRC \"error\" on port 12");
        assertTrue(found instanceof ParsedAmpsAlarm);
        assertEquals(AlarmPriority.MEDIUM, found.getPriority());
        // The port group's capture, 12, is expected as port=12.
        assertTrue(found.toDetailString().endsWith(", port=12, device=unknown"));
        // Without the quotes that the pattern requires, find returns null.
        assertNull(read.find("AMPSComms: CRC error on port 12"));
        // The same text with the class name ParsedLogAlarm must not give the AMPS subclass.
        assertFalse(new RegexAlarm("a", "AMPSComms", "", "ParsedLogAlarm", AlarmPriority.LOW).find("AMPSComms") instanceof ParsedAmpsAlarm);
    }

    @Test
    public void parsesPriorities() {
        assertEquals(1, AlarmPriority.getPriorityVal("HIGH"));
        assertEquals(AlarmPriority.COUNT, AlarmPriority.get(4));
        assertTrue(AlarmPriority.isValidPriority("LOW"));
        assertFalse(AlarmPriority.isValidPriority("URGENT"));
        // Names are matched case-sensitively.
        assertFalse(AlarmPriority.isValidPriority("high"));
        assertTrue(AlarmPriority.isValidPriority(0));
        assertFalse(AlarmPriority.isValidPriority(5));
        assertFalse(AlarmPriority.isValidPriority(-1));
    }
}
