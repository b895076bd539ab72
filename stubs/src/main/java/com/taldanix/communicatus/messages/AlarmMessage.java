// Stand-in for the maker's com.taldanix.communicatus.messages.AlarmMessage: only the reporter types are used.
package com.taldanix.communicatus.messages;

public class AlarmMessage {

    public enum ReporterType {
        SENSOR, THRUDDER
    }
}
