/*
 * Writes a synthetic raw log with three sentence kinds per second and runs the replay's main on a
 * folder and on a bzip2 file. Each run must write a one-line report as processed_rpt.csv beside
 * its input.
 */
package com.taldanix.regulus.airmar.replay;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;

public class AirmarReplayTest {

    private static final long T0 = 1767225600000L; // 2026-01-01T00:00:00Z

    /** Eleven minutes of the station's raw log, one line group a second. */
    private static void writeRawLog(OutputStream out) {
        PrintStream raw = new PrintStream(out);
        // Speeds cycle 5,7,9,7, giving mean 7.0, maximum 9.0 and population deviation sqrt(2),
        // shown as 1.4. Directions cycle 350..10 around north, giving mean 0.0 and deviation
        // sqrt(50), shown as 7.1.
        float[] speeds = {5, 7, 9, 7};
        int[] directions = {350, 355, 0, 5, 10};
        for (int i = 0; i < 660; i++) {
            long t = T0 + i * 1000L;
            // Pitch alternates 1 and 3 (mean 2, deviation 1) and roll alternates -3 and 1 (mean
            // -1, deviation 2). The heading below alternates 118 and 122 (mean 120, deviation 2).
            raw.printf("2026-01-01T00:00:00.000Z,Informative,\"YXXDRB\",\"%d,pitch,%3.1f,roll,%3.1f\"%n", t, i % 2 * 2 + 1f, i % 2 * 4 - 3f);
            raw.printf("2026-01-01T00:00:00.000Z,Informative,\"WIMDA\",\"%d,press,1013.2,temp,12.5,wdir,%d.0,spd,%.1f\"%n", t, directions[i % 5], speeds[i % 4]);
            raw.printf("2026-01-01T00:00:00.000Z,Informative,\"HCHDG\",\"%d,heading,%d.0,headingG,0,locDec,0,amDec,0,amDecDir,W\"%n", t, 118 + i % 2 * 4);
        }
        // a reading the station left blank
        raw.printf("2026-01-01T00:11:00.000Z,Informative,\"WIMDA\",\"%d,press,1013.2,temp,,wdir,0.0,spd,7.0\"%n", T0 + 660000);
        raw.close();
    }

    @Test
    public void replaysARawLogOrItsBzip2IntoAReportBesideIt() throws Exception {
        String report = "2026-01-01T00:10:00.000Z,1767226200000,ATEMP,12.5,PRES,1013.2,WSPD,7.0,WSPD_STD,1.4,WDIR,0.0,WDIR_STD,7.1,"
                + "WSPD_MAX,9.0,GDR,350.0,GST,7.4,GTIME,000006,WSPD_CNT,600,ROLL,-1.0,ROLL_STD,2.0,PTCH,2.0,PTCH_STD,1.0,HDG,120.0,HDG_STD,2.0";
        Path folder = Files.createTempDirectory("replay");
        writeRawLog(Files.newOutputStream(folder.resolve("raw.log")));
        // With both trailing arguments 0 the report is stamped T0 plus 600000 ms and counts 600
        // wind samples.
        AirmarReplay.main(new String[] {folder.toString(), "0", "0"});
        assertEquals(List.of(report), Files.readAllLines(folder.resolve("processed_rpt.csv")));

        Path compressed = Files.createTempDirectory("replay");
        writeRawLog(new BZip2CompressorOutputStream(Files.newOutputStream(compressed.resolve("day.log.bz2"))));
        // With bounds T0+300000 and T0+900000 the expected report keeps the same statistics,
        // counts 299 samples and moves GTIME from 000006 to 000506.
        AirmarReplay.main(new String[] {compressed.resolve("day.log.bz2").toString(), String.valueOf(T0 + 300000), String.valueOf(T0 + 900000)});
        assertEquals(List.of(report.replace("GTIME,000006,WSPD_CNT,600", "GTIME,000506,WSPD_CNT,299")),
                Files.readAllLines(compressed.resolve("processed_rpt.csv")));
        assertEquals(true, Files.size(compressed.resolve("processed_raw.csv")) > 0);
    }
}
