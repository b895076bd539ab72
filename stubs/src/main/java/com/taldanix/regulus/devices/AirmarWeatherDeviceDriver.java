// Stand-in for the Regulus runtime's AirmarWeatherDeviceDriver: answers the commands sent to the station as an
// Airmar weather station would, handing its replies over on the scheduler a moment later.
package com.taldanix.regulus.devices;

import com.taldanix.util.Dependency;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AirmarWeatherDeviceDriver extends NmeaDriver {

    private static final String FIRMWARE = "$PAMTR,QV,,01,00,,090A080F00,090A0901,090A0906,090A071B,090A0807,040808,040607";
    private static final String HARDWARE = "$PAMTR,QPS,9290-00018,21010-00034,50400";

    @Dependency
    private ScheduledExecutorService scheduler;

    // enabled sentence ID -> its frequency, in the order they were enabled
    private final Map<String, String> enabled = new LinkedHashMap<>();
    private String windFilter = "1,1";

    public synchronized void sendString(String command) {
        String[] f = command.replace(':', ',').replaceFirst("^\\$", "").split(",");
        List<String> replies = new ArrayList<>();
        if (f.length > 2 && f[0].equals("PAMTC") && f[1].equals("EN")) {
            if (f[2].equals("Q")) {
                int index = 0;
                for (Map.Entry<String, String> e : enabled.entrySet()) {
                    replies.add(String.format("$PAMTR,EN,%d,%d,%s,1,%s", enabled.size(), ++index, e.getKey(), e.getValue()));
                }
            } else if (f[2].equals("ALL") && f.length > 3 && f[3].equals("0")) {
                enabled.clear();
            } else if (f.length == 5 && f[3].equals("1")) {
                enabled.put(f[2], f[4]);
            } else if (f.length == 5) {
                enabled.remove(f[2]);
            }
        } else if (command.equals("PAMTC,QV")) {
            replies.add(FIRMWARE);
        } else if (command.equals("PAMTC,QPS")) {
            replies.add(HARDWARE);
        } else if (command.startsWith("PAMTC,WIND,FILTER,SET,")) {
            windFilter = command.substring("PAMTC,WIND,FILTER,SET,".length());
        } else if (command.equals("PAMTC,WIND,FILTER,Q")) {
            replies.add("$PAMTR,WIND,FILTER," + windFilter);
        }
        scheduler.schedule(() -> replies.forEach(this::receive), 20, TimeUnit.MILLISECONDS);
    }
}
