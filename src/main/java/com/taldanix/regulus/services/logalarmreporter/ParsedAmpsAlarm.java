/*
 * Extends a parsed log alarm with the port number captured by the regex and a device tag. The tag
 * reads "unknown" until updateDeviceTag finds that port among the device manager's devices, and
 * toDetailString appends both.
 */
package com.taldanix.regulus.services.logalarmreporter;

import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.ReganRudder;
import com.taldanix.regulus.devices.ReganThruster;
import com.taldanix.regulus.services.logalarmreporter.RegexAlarm.AlarmPriority;

import java.util.regex.Matcher;

/**
 * A ParsedLogAlarm whose pattern names an AMPS port in its group "port", and the device on that port.
 */
public class ParsedAmpsAlarm extends ParsedLogAlarm {

    private final int port;
    private volatile String deviceTag = "unknown";

    public ParsedAmpsAlarm(String id, AlarmPriority priority, String line, Matcher match) {
        super(id, priority, line);
        // Throws if the pattern has no group named "port" or the captured text is not a decimal
        // int, so the alarm is never built.
        this.port = Integer.parseInt(match.group("port"));
    }

    /**
     * Every device is checked and the last match wins; with no match the previous tag is kept.
     */
    public void updateDeviceTag(DeviceManager dm) {
        for (Device d : dm.getDevices()) {
            // && binds tighter than ||, so each cast runs only after its own instanceof test.
            if (d instanceof ReganThruster && ((ReganThruster) d).getPortNumber() == port
                    || d instanceof ReganRudder && ((ReganRudder) d).getPort().GetPortAddress() == port) {
                deviceTag = d.getTag();
            }
        }
    }

    @Override
    public String toDetailString() {
        return super.toDetailString() + ", port=" + port + ", device=" + deviceTag;
    }
}
