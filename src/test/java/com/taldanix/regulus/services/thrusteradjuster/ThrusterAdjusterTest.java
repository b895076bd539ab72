/*
 * Drives ThrusterAdjuster inside a TestHost by evaluating script commands and counting logged
 * lines. Each thruster.report call either counts as an error or ends the run of errors. The first
 * test reaches the threshold and expects a stop, one alarm and a port dump. The second shows that
 * non-error reports reset the run, and the third that no dump is kept when port field 0 is set
 * beforehand.
 */
package com.taldanix.regulus.services.thrusteradjuster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldanix.regulus.TestHost;
import com.taldanix.regulus.amps.AMPSManager;

import org.junit.Test;

public class ThrusterAdjusterTest {

    /**
     * Every report with these arguments counts as one error in these tests.
     */
    private static final String ERROR = "thruster.report(20, 0.5, 300, 0, 255)";
    private static final String ALARM = "ALARM thrusterAdjuster THRUSTER_ADJUSTER_STOP_AFTER_TOO_MANY_ERRORS";

    @Test
    public void stopsTheThrusterRaisesTheAlarmAndDumpsItsPortAtTheThreshold() throws Exception {
        try (TestHost t = new TestHost()) {
            t.eval("thrusterAdjuster.setSequentialErrorThreshold(3)");
            t.eval(ERROR);
            t.eval(ERROR);
            // Two errors stay under the threshold of 3, so nothing has stopped yet.
            assertEquals(0, t.logged("thruster: stopUI"));
            // The third error differs only in its last argument, 82, which the alarm shows as
            // portStatus=0x00000052, 82 in hex.
            t.eval("thruster.report(20, 0.5, 300, 0, 82)");

            assertEquals(1, t.logged("thruster: stopUI"));
            assertEquals(1, t.logged("thruster: thrusterPowerIsNow 0.0"));
            assertEquals(1, t.logged(ALARM + " THRUDDER Stopped thruster and adjusted rudder params, sequentialErrors=3, totalErrors=3, thrusterStopCount=1, portStatus=0x00000052"));
            String dump = t.eval("thrusterAdjuster.getLastPDCDump()");
            // The dump keeps one line per error in the run, each "Step n:" followed by a port
            // dump.
            assertTrue(dump.startsWith("Step 1:Hex:0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 64 0"));
            assertTrue(dump.contains("\nStep 2:Hex:0 0 "));
            assertTrue(dump.contains("\nStep 3:Hex:0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 65 0"));
            for (String step : dump.split("\n")) {
                // Hex: is joined to the first value, so 126 tokens means 126 port values per step.
                assertEquals(126, step.substring(step.indexOf("Hex:")).split(" ").length);
            }

            // With reporting off, three more errors raise both counts to 6, yet no second alarm is
            // logged and the stop count stays at 1.
            t.eval("thrusterAdjuster.setReportErrors(false)");
            t.eval(ERROR);
            t.eval(ERROR);
            t.eval(ERROR);
            assertEquals(1, t.logged(ALARM));
            assertEquals("sequentialErrorCount=6, totalErrorCount=6, thrusterStopCount=1", t.eval("thrusterAdjuster.getInfoString()"));
        }
    }

    @Test
    public void aHealthyStateOrOneAskingForNothingResetsTheRun() throws Exception {
        try (TestHost t = new TestHost()) {
            t.eval("thrusterAdjuster.setSequentialErrorThreshold(3)");
            t.eval(ERROR);
            t.eval(ERROR);
            // Had this report not ended the run, the errors from the earlier lines and the next
            // two would reach 4 and stop the thruster, which the check below rules out.
            t.eval("thruster.report(20, 15, 300, 280, 0)");
            t.eval(ERROR);
            t.eval(ERROR);
            // A run is reset somewhere in these three reports, since the last two errors leave
            // sequentialErrorCount at 2 rather than 4, while the total still counts all six.
            t.eval("thruster.report(0, 0, 0, 0, 0)");
            t.eval("thruster.report(20, 15, 0, 0, 0)");
            t.eval("thruster.report(0, 0, 300, 11, 0)");
            t.eval(ERROR);
            t.eval(ERROR);
            assertEquals("sequentialErrorCount=2, totalErrorCount=6, thrusterStopCount=0", t.eval("thrusterAdjuster.getInfoString()"));
            assertEquals(0, t.logged("thruster: stopUI"));
            // No stop happened, so the fixed no-errors message is returned instead of a dump.
            assertEquals("There have been no recorded errors since the plugin was deployed.", t.eval("thrusterAdjuster.getLastPDCDump()"));
        }
    }

    @Test
    public void keepsNoDumpWhenTheThrusterIsFoundOn() throws Exception {
        try (TestHost t = new TestHost()) {
            // Writes 1 into field 0 of port 3, module 1, before any report. With a threshold of 1,
            // the single error then stops the thruster but keeps no dump.
            t.context.get(AMPSManager.class).writePortField("thrudder", 1, 3, 0, 1);
            t.eval("thrusterAdjuster.setSequentialErrorThreshold(1)");
            t.eval(ERROR);
            assertEquals(1, t.logged("thruster: stopUI"));
            assertEquals("There have been no recorded errors since the plugin was deployed.", t.eval("thrusterAdjuster.getLastPDCDump()"));
        }
    }
}
