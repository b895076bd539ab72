/*
 * Exercises the log alarm reporter through the host. Log lines are matched in the background
 * against tracked alarm patterns and counted by id and priority, and a match may run its script
 * action. Observed alarms are summarized in a digest log line. The test also covers clearing,
 * removal and closing.
 */
package com.taldanix.regulus.services.logalarmreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldanix.regulus.TestHost;
import com.taldanix.regulus.services.VehicleAlarmReporter;

import org.junit.Test;

public class LogAlarmReporterTest {

    @Test
    public void countsTheAlarmsOfTheLogAndReportsTheirDigest() throws Exception {
        try (TestHost t = new TestHost()) {
            assertEquals("[busReset, portCrcError, portRetry, portTimeout]", t.eval("logAlarmReporter.getTrackedAlarmIdList()"));
            // Of these lines only the two AMPSComms timeouts end up observed; the line without
            // that prefix, the late answer and the bus reset reported directly leave no alarm.
            t.eval("log.warn(\"thrudder module 1 port 3 timeout\")");
            t.eval("log.warn(\"AMPSComms: thrudder module 1 port 3 answered late\")");
            t.context.get(VehicleAlarmReporter.class).reportAlarm("AMPSComms: bus reset");
            t.eval("log.warn(\"AMPSComms: thrudder module 1 port 3 timeout\")");
            t.eval("log.warn(\"AMPSComms: thrudder module 1 port 3 timeout\")");
            // Matching runs off the calling thread, so the test waits for the count and then
            // pauses to be sure no further alarm arrives.
            TestHost.await(() -> t.eval("logAlarmReporter.getObservedAlarmSimple()").equals("portTimeout(HIGH)x2"));
            Thread.sleep(100);
            assertEquals("portTimeout(HIGH)x2", t.eval("logAlarmReporter.getObservedAlarmSimple()"));
            // The port group parsed as 3, and the device on that port is tagged "thruster".
            assertTrue(t.eval("logAlarmReporter.getObservedAlarmDetails(\"portTimeout\")").endsWith(
                    "line=AMPSComms: thrudder module 1 port 3 timeout, port=3, device=thruster"));
            assertEquals("CRITICAL=0,HIGH=2,MEDIUM=0,LOW=0,COUNT=0", t.eval("logAlarmReporter.getObservedPriorityCountCommand()"));

            // The lower-case "critical" is accepted, and the action is a script line to run on a
            // match.
            t.eval("logAlarmReporter.addAlarmCommand(\"stall\", \"AMPSComms.*stall\", \"thrusterAdjuster.setSequentialErrorThreshold(7)\", \"ParsedLogAlarm\", \"critical\")");
            t.eval("log.warn(\"AMPSComms: rudder stall\")");
            TestHost.await(() -> t.eval("logAlarmReporter.getObservedAlarmIdList()").contains("stall"));
            // Alarm actions are off until allowed, so the first stall leaves the threshold at 5.
            assertEquals("5", t.eval("thrusterAdjuster.getSequentialErrorThreshold()"));
            t.eval("logAlarmReporter.setAllowAlarmActions(true)");
            t.eval("log.warn(\"AMPSComms: rudder stall\")");
            TestHost.await(() -> t.eval("thrusterAdjuster.getSequentialErrorThreshold()").equals("7"));
            assertEquals("7", t.eval("thrusterAdjuster.getSequentialErrorThreshold()"));

            assertEquals("true", t.eval("logAlarmReporter.startDigestReporting(0)"));
            TestHost.await(() -> t.logged("ALARM CRITICAL") > 0);
            // The digest lists stall with its two occurrences; no logged line mentions HIGH even
            // though portTimeout was observed.
            assertEquals(1, t.logged("genericAlarmReporter: ALARM CRITICAL=2/2[stallx2]"));
            assertEquals(0, t.logged("HIGH="));

            // after a clear, new alarms are counted from zero again
            t.eval("logAlarmReporter.clearAllObservedAlarms()");
            t.eval("log.warn(\"AMPSComms: rudder stall\")");
            TestHost.await(() -> t.eval("logAlarmReporter.getObservedAlarmIdList()").contains("stall"));
            t.eval("logAlarmReporter.stopDigestReporting()");
            // Digest reporting is stopped and started again before waiting for the next digest,
            // which counts the stall once.
            t.eval("logAlarmReporter.startDigestReporting(0)");
            TestHost.await(() -> t.logged("ALARM CRITICAL=1/1") > 0);
            assertEquals(1, t.logged("genericAlarmReporter: ALARM CRITICAL=1/1[stallx1]"));

            assertEquals("true", t.eval("logAlarmReporter.removeAlarm(\"stall\")"));
            // Removing also drops the alarm from the persisted list.
            assertTrue(!t.eval("logAlarmReporter.getPersistedAlarmList()").contains("stall"));

            // once closed, it follows neither the log nor its digest settings
            t.eval("logAlarmReporter.close()");
            t.eval("logAlarmReporter.setVerbose(true)");
            t.eval("log.warn(\"AMPSComms: thrudder module 1 port 3 timeout\")");
            t.eval("logAlarmReporter.setDigestPeriod(\"10m\")");
            Thread.sleep(100);
            // After close, neither the warn line nor the period change leaves a log line, even
            // with verbose on.
            assertEquals(0, t.logged("no alarm found"));
            assertEquals(0, t.logged("rate=10m"));
        }
    }
}
