/*
 * Turns Airmar weather station readings into periodic text reports and binary shore packets. start
 * registers three listeners. The device-creation listener adopts an NMEA location device whose tag
 * contains airmar and then marks the service Happy. The station's report-notify listener treats
 * each nonzero value as a report time and calls generateReport. The third listener watches the log
 * toggle. generateReport averages station data over the current notify interval and keeps the
 * latest text in rptNew for getInfoString. It sends P80 and P91 packets through the communications
 * manager when their toggles are on, and undeploy detaches each listener and closes the private
 * log.
 */
package com.taldanix.regulus.airmar.services;

import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.datarep.FloatValue;
import com.taldanix.regulus.airmar.coms.messages.WeatherStationPacket;
import com.taldanix.regulus.airmar.coms.messages.WeatherStationPacketL2;
import com.taldanix.regulus.coms.BagOfBytes;
import com.taldanix.regulus.coms.CommunicationsManager;
import com.taldanix.regulus.coms.RegulusMessage;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.NMEAHandlers.NMEALocationDevice;
import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.SingletonService;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.services.WGService;
import com.taldanix.util.Dependency;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reports weather data taken from the Airmar weather station
 *    
 */

@WGService
public class AirmarWeatherReporter extends SingletonService
{
    
    /**
     * Lower bound in minutes for setReportInterval; the upper bound is maxAge.
     */
    private static final Integer MIN_NOTIFY_PERIOD = 2;
    
    @Dependency
    private DeviceManager devManager;

    /**
     * Supplies every averaged reading and the notify interval, which sets both how often reports
     * fire and the averaging window used for them.
     */
    @Dependency @StartWhen(ServiceState.Running)
    private AirmarWeatherStation newStation;
    
    @Dependency @StartWhen(ServiceState.Running)
    private CommunicationsManager commManager;

    /**
     * Both packet toggles start on; init replaces them with the instances returned by
     * getObservable, so the pilot setters below act on the registered observables.
     */
    private ObservableObject<Boolean> sendPayload80 = new ObservableObject<>(Boolean.TRUE);
    private ObservableObject<Boolean> sendPayload91 = new ObservableObject<>(Boolean.TRUE);

    /**
     * Latest report text with its UTC HHmmss prefix, shown by getInfoString; it stays "NO DATA"
     * until the first report is generated.
     */
    private String rptNew = "NO DATA";

    
    /**
     * Static, so it is shared by every instance; init sets it to UTC so report stamps do not
     * depend on the host time zone.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("HHmmss");
    
    //need airmar information
    private NMEALocationDevice airmarLocation;
    
    /**
     * Guards creating, closing and nulling log in log(), logListener and undeploy, so those paths
     * never see a half-closed log.
     */
    private final Object logLock = new Object();
    private Log log;
    
    private ObservableObject<Boolean> logEnabled = new ObservableObject<>(Boolean.TRUE);

    private Integer maxAge; //longest allowed report interval (in minutes)
    
    @Override
    public void init()
    {
        // The maxage parameter bounds setReportInterval; when it is absent the limit is 60
        // minutes.
        maxAge = get(getParameters(), "maxage", 60);
        
        sendPayload80 = getObservable("sendPayload80", sendPayload80, "Toggle on/off payload 80 shore reports");
        sendPayload91 = getObservable("sendPayload91", sendPayload91, "Toggle on/off payload 91 shore reports" );

        logEnabled = getObservable("logEnabled", logEnabled, "To log or not to log");
        // logToSystem is declared further down, but its initializer already ran at construction,
        // so getObservable receives the default true here.
        logToSystem = getObservable("logToSystem", logToSystem, "Log errors to Regulus run log");
        
        SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public ServiceState start()
    {
        // start leaves the state unchanged; the service only becomes Happy once handleDevice finds
        // a matching location device.
        devManager.addDeviceCreationListener(devListener);
        logEnabled.addListener(logListener);
        
        //add an observable monitor for the set notify
        newStation.reportNotify().addListener(reportAlert);
        
        return ServiceState.Unchanged;
    }
    
  
    private final DeviceManager.DeviceCreationListener devListener = new DeviceManager.DeviceCreationListener() 
    {
        @Override
        public void deviceCreated(Device device)
        {
            if (device instanceof NMEALocationDevice )
            handleDevice((NMEALocationDevice)device);
        }
    };
    
   

    private void handleDevice(NMEALocationDevice dev)
    {
        // Matching ignores case: a tag of AIRMAR_GPS becomes airmar_gps and contains airmar.
        String devTag = dev.getTag().toLowerCase();
        if (devTag.contains("airmar"))
        {
            log(Log.Level.Informative, "tag", dev.getTag());
            
            // A later matching device replaces this reference, and packets use whichever was
            // stored last; until one matches it stays null.
            airmarLocation = dev;
            
            //wait until the location has settled before using it
            airmarLocation.waitUntilNotChanging();
            
            log(Log.Level.Informative, "handleDevice", "location " + dev.getTag());

            // Reached only after waitUntilNotChanging returns, so Happy means the location has
            // settled.
            setStateAsync(ServiceState.Happy);
        }
    }
    
    //add an observable monitor for the set notify
    ObservableObject.Listener<Long> reportAlert = new ObservableObject.Listener<Long>() 
    {
        @Override
        public void observableChanged(ObservableObject<Long> source, Long oldValue, Long newValue)
        {
            // The value is the report time in epoch milliseconds, used for the UTC stamp and as
            // the end of every averaging window; zero means no report is due.
            if (newValue != 0L)
                generateReport(newValue);
        }
    };

    @Override
    public void undeploy()
    {
        try
        {
            // Teardown runs only when context is set; the outer finally calls super.undeploy in
            // every case.
            if (context != null)
            {
                try
                {
                    // close is skipped if the service is already terminal; the finally below still
                    // detaches listeners and closes the log even when close throws.
                    if (getState().stage != ServiceState.Stage.Terminal)
                        close();
                }
                finally
                {
                    // With assertions enabled, a close that did not reach the terminal stage fails
                    // here.
                    assert getState().stage == ServiceState.Stage.Terminal : "Undeploying non-dead service";

                    synchronized (logLock)
                    {
                        if (log != null)
                        {
                            log.close();
                            log.undeploy();
                            log = null;
                        }
                    }

                    if (newStation != null)
                        newStation.reportNotify().removeListener(reportAlert);
                       
                    if (logEnabled != null)
                        logEnabled.removeListener(logListener);

                    if (devManager != null)
                        devManager.removeDeviceCreationListener(devListener);
                }
            }     
        }
        finally
        {
            super.undeploy();
        }    
    }

    private final ObservableObject.Listener<Boolean> logListener = new ObservableObject.Listener<Boolean>()
    {
        @Override
        public void observableChanged(ObservableObject<Boolean> source, Boolean oldValue, Boolean newValue)
        {
            // Only disabling acts: the log is closed and dropped, and re-enabling lets log()
            // create a fresh Log on the next message.
            if (!newValue)
            {
                synchronized (logLock)
                {
                    if (log != null)
                    {
                        log.close();
                        log.undeploy();
                        log = null;
                    }
                }
            }
        }
    };


    public void generateReport( long reportTime )
    {
        try
        {
            //averaging period in minutes, taken from the notify interval
            int avgPeriod = (int)newStation.getNotifyInterval().getMilliseconds() / 60000;
            String currTimeFormat = SDF.format(reportTime);
            
            //get gust information
            FloatValue gustData = newStation.getGust(avgPeriod, reportTime); 
            
            //assemble the new report
            String newRpt = String.format( "ATEMP,%3.1f,PRES,%4.1f,WSPD,%3.1f,WSPD_STD,%3.1f,WDIR,%3.1f,WDIR_STD,%3.1f,WSPD_MAX,%3.1f,GDR,%3.1f,GST,%3.1f,GTIME,%s,WSPD_CNT,%03d",
                    newStation.averageTemperature(avgPeriod, reportTime),
                    newStation.averagePressure(avgPeriod, reportTime)*1000f,
                    newStation.averageWindSpeed(avgPeriod, reportTime),
                    newStation.standardDeviationWindSpeed(avgPeriod,  reportTime),
                    newStation.averageWindDirection(avgPeriod, reportTime),
                    newStation.standardDeviationWindDirection(avgPeriod, reportTime),
                    newStation.maxWindSpeed(avgPeriod, reportTime),
                    newStation.getGustDirection(reportTime),
                    gustData.getValue(), SDF.format(new Date(gustData.getTime())),
                    newStation.getWindSpeedSampleCnt(reportTime));
            
           
            
            // For a report time of 14:05:30 UTC the stored text starts "140530,ATEMP,".
            rptNew = currTimeFormat + "," + newRpt;
            
            inform(reportTime + ",newRpt," + newRpt);
            log(Log.Level.Informative, "newRpt", reportTime + "," + newRpt);
            
            
            // The P80 and P91 sends are independent, so one report can produce both, one or
            // neither packet.
            boolean p80Enabled = sendPayload80.get();
            // create packet and send to shore if enabled
            if(p80Enabled){
                WeatherStationPacket packet = new WeatherStationPacket(avgPeriod,reportTime, newStation,airmarLocation);
                // The boolean result is only passed to inform and log; nothing retries a failed
                // send.
                boolean success = commManager.outgoingMessage(new RegulusMessage(new BagOfBytes( packet.getBytes()), RegulusMessage.Type.SENSOR_DATA));
                inform("sending P80 to shore" + Boolean.toString(success));
                log(Log.Level.Informative, "sending P80 to shore", Boolean.toString(success));
            }
            
            boolean p91Enabled = sendPayload91.get();
            // create L2 packet and send to shore if enabled
            if(p91Enabled){
                WeatherStationPacketL2 packetL2 = new WeatherStationPacketL2(avgPeriod,reportTime, newStation,airmarLocation);
                boolean success = commManager.outgoingMessage(new RegulusMessage(new BagOfBytes( packetL2.getBytes()), RegulusMessage.Type.SENSOR_DATA));
                inform("sending P91 to shore" + Boolean.toString(success));
                log(Log.Level.Informative, "sending P91 to shore", Boolean.toString(success));
            }
                   
        }
        catch ( Throwable e)
        {
            // Any Throwable, including failures while building packets, stops here so the notify
            // listener never throws; Warning level also reaches the system log when logToSystem is
            // on.
            log( Log.Level.Warning, "reporter", "exception was thrown in reporter: " + ExceptionUtils.toString(e));
        }

    }
    
    
    private ObservableObject<Boolean> logToSystem = new ObservableObject<>( true );
    
    public void setLogToSystem(boolean enabled)
    {
        logToSystem.set(enabled);
    }
    
    
    /**
     * Warning and Severe go to the service's warn and severe when logToSystem is on, and every
     * level goes to the private Log when logEnabled is on; the two switches are independent.
     */
    public void log(Log.Level level, String src, String msg)
    {
        if (logToSystem.isTrue())
        {
            if (level == Log.Level.Warning)
                warn(src + ":" + msg);
            
            if (level == Log.Level.Severe)
                severe(src + ":" + msg);            
        }
        
        if (logEnabled.isTrue())
        {
            synchronized (logLock)
            {
                // Created lazily on the first message after start or after logListener dropped it.
                if (log == null)
                    log = new Log(this, getTag());
                
                log.log(level, src, msg);
            }        
        }
    }


    @UsedByPilots(label="Log", tooltip="To log or not to log")
    public void setLog(boolean enabled)
    {
        logEnabled.set(enabled);
    }
    
    @UsedByPilots(label="Send Shore P80", tooltip="Toggle on/off payload 80 shore reports", expert=true)
    public void setSendPayload80(boolean enabled)
    {
        sendPayload80.set(enabled);
    }

    @UsedByPilots(label="Send Shore P91", tooltip="Toggle on/off payload 91 shore reports" , expert=true)
    public void setSendPayload91(boolean enabled)
    {
        sendPayload91.set(enabled);
    }
    
    //set the interval to report back to shore (stored in the weather station)
    @UsedByPilots(label="Set Weather Report Interval", tooltip="Sets the interval for reporting back to shore (note: averages are taken over reporting period)", paramLabels="minutes", expert = true)
    public String setReportInterval(String reportLengthMinutes)
    {
        // Built before the range check so a rejection can show it; non-numeric text makes
        // Integer.valueOf below throw NumberFormatException.
        TimeInterval newInterval = new TimeInterval(reportLengthMinutes + "m");
        
        // Both bounds are inclusive: with maxAge 60, "1" and "61" are rejected while "2" and "60"
        // are accepted.
        if (Integer.valueOf(reportLengthMinutes) < MIN_NOTIFY_PERIOD || Integer.valueOf(reportLengthMinutes) > maxAge)
            return String.format("out of range interval (min %d, max %d): %s", MIN_NOTIFY_PERIOD, maxAge, newInterval);
               
        TimeInterval oldInterval = newStation.getNotifyInterval();
        
        
        // Logged at Warning so interval changes also reach the system log when logToSystem is on.
        log( Log.Level.Warning, "setReportInterval", String.format( "from %s to %s", oldInterval, newInterval ));
        
        if (!newInterval.equals(oldInterval))
            newStation.setNotifyInterval(newInterval);
        
        // Reads the interval back from the station, so the reply shows the value it actually
        // holds.
        return String.format("interval set: %s", newStation.getNotifyInterval() );
    }
    
    @UsedByPilots( label="Get Weather Report Interval", tooltip="Get the currently set reporting interval for the weather reports")
    public String getReportInterval()
    {
        return newStation.getNotifyInterval().toString();
    }
        
    
    public String getInfoString()
    {
            return String.format( "reportInterval:%s, lastReport:%s", 
                newStation.getNotifyInterval().toString(), rptNew);
    }
}
