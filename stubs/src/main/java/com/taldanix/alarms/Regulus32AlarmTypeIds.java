// Stand-in for the maker's com.taldanix.alarms.Regulus32AlarmTypeIds: the alarm and event types these plug-ins raise.
package com.taldanix.alarms;

public enum Regulus32AlarmTypeIds {
    AIRMAR_WEATHER_CONFIG_REPORT,
    GPS_AS_RUDDER_COMPASS_REPORT_STATUS,
    GPS_AS_RUDDER_COMPASS_SWITCHED_GPS_SOURCE,
    THRUSTER_ADJUSTER_STOP_AFTER_TOO_MANY_ERRORS
}
