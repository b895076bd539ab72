package com.taldanix.regulus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class RegulusHostTest {

    @Test
    public void mainEvaluatesEachTypedCommandUntilTheEndOfInput() throws Exception {
        String commands = "rudderParametersManager.getInfoString()\n"
                + "airmarWeatherReporter.getReportInterval()\n"
                + "\n"
                + "thrusterAdjuster.setSequentialErrorThreshold(4)\n"
                + "thrusterAdjuster.getSequentialErrorThreshold()\n"
                + "nobody.anything()\n"
                + "rudderParametersManager.noSuchCommand()\n";
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("regulus.http.port", "0");
        System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            RegulusHost.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        List<String> answers = printed.toString("UTF-8").lines()
                .filter(line -> !line.matches("\\d{4}-\\d\\d-\\d\\dT.*")).collect(Collectors.toList());
        assertEquals(List.of("state=Happy, steeringConfiguration=LOW_POWER", "10m", "4",
                "error: No service or device named nobody",
                "error: No method noSuchCommand taking 0 arguments [] on rudderParametersManager"), answers);
        assertTrue(printed.toString("UTF-8").contains("Informative rudderParametersManager: Applying LOW_POWER configuration"));
    }
}
