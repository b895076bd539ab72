// Stand-in for the Regulus runtime's VehicleAlarmReporter: prints each event and alarm that would go to shore.
package com.taldanix.regulus.services;

import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.communicatus.messages.AlarmMessage;

public class VehicleAlarmReporter extends Service {

    @Override
    public void init() {
        setTag("genericAlarmReporter");
    }

    public void reportEvent(String source, Regulus32AlarmTypeIds type, AlarmMessage.ReporterType reporter, String text) {
        inform("EVENT", source, type, reporter, text);
    }

    public void reportAlarm(String source, Regulus32AlarmTypeIds type, AlarmMessage.ReporterType reporter, String text) {
        warn("ALARM", source, type, reporter, text);
    }

    public void reportAlarm(String text) {
        warn("ALARM", text);
    }
}
