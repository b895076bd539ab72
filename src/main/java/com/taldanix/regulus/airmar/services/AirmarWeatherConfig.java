package com.taldanix.regulus.airmar.services;

import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.communicatus.messages.AlarmMessage;
import com.taldanix.regulus.airmar.data.AirmarNmeaEnum;
import com.taldanix.regulus.airmar.data.AirmarWeatherConsts;
import com.taldanix.regulus.airmar.data.ConfigurationHandler;
import com.taldanix.regulus.devices.AirmarWeatherDeviceDriver;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.NmeaDriver;
import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.SingletonService;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.regulus.services.VehicleAlarmReporter;
import com.taldanix.regulus.services.WGService;
import com.taldanix.util.Dependency;
import com.taldanix.util.ISO8601Date;
import com.taldanix.util.ObservableObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@WGService
/**
 * Initializes and configures the Airmar weather station on start-up or power on.
 * Once initialized, the service listens for 'EN' responses from the station. This service
 * provides methods to send commands to the station and to update its configuration.
 */
public class AirmarWeatherConfig extends SingletonService implements NmeaDriver.NMEAStringSubscriber {
    
    // Pattern Matching
    private final Matcher M_PAMTR = Pattern.compile(AirmarWeatherConsts.PAMTR_REGEX).matcher("");  
    /**
     * These matchers keep state between reset() and group(), so group reads must follow the find()
     * on the same matcher with no reset in between. The M_PAMTC instance is shared: usrConf
     * receives it in init and validPamtcCmds reuses it.
     */
    private final Matcher M_PAMTC = Pattern.compile(AirmarWeatherConsts.PAMTC_REGEX).matcher("");
    private final Matcher M_PAMTR_CNT = Pattern.compile(AirmarWeatherConsts.PAMTR_CNT_REGEX).matcher("");
    private final Matcher M_PAMTR_QV = Pattern.compile(AirmarWeatherConsts.PAMTR_QV_REGEX).matcher("");
    private final Matcher M_PAMTR_QPS = Pattern.compile(AirmarWeatherConsts.PAMTR_QPS_REGEX).matcher("");
    
    // Helper services
    @Dependency private DeviceManager devManager;
    @Dependency private VehicleAlarmReporter gar;
    @Dependency private TimeService ts;
    
    // Main objects
    private final Object logLock = new Object(); 
    private final Object requestLock = new Object();
    private volatile boolean initialized = false;
    private AirmarWeatherDeviceDriver airmarDev;
    private Log log;
    
    // Observables
    private ObservableObject<Boolean> logEnabled = new ObservableObject<Boolean>(true);
    private ObservableObject<String> hwVersion = new ObservableObject<String>("Unable to retrieve HW version"); 
    private ObservableObject<String> fwVersion = new ObservableObject<String>("Unable to retrieve FW version"); 
    private ObservableObject<Boolean> confReport = new ObservableObject<Boolean>(true);
    
    private ConfigurationHandler usrConf; // Cfg obj, holds user configurations
    private ConfigurationHandler runConf; // Cfg obj, holds configurations running on station
    private static final String CONFIG_ERR = "Unable to retrieve configuration";
    private ObservableObject<String[]> confObs = new ObservableObject<String[]>(AirmarWeatherConsts.DEFAULT_SENTENCES);
    /**
     * A value of 0 means the count is not yet known. The first EN reply that carries a count sets
     * it, each EN reply then decrements it, and reaching 0 publishes the running config and wakes
     * waiters.
     */
    private int configCnt = 0; // Number of configs to receive
    private String windFilterParms;
    
    /**
     * The value is in milliseconds. It is used for the settle sleep before configuring and for
     * each wait on requestLock.
     */
    private static final int WAIT_TIMEOUT = 3000;
    /**
     * Caps the shore reports sent after init or POST. confReportCnt is reset only by
     * setConfReport(false).
     */
    private static final int MAX_CONF_REPORT = 10;
    private int confReportCnt = 0;
    
    /**
     * Initializes this new service after the service is instantiated but before the start stage.
     * Loads the observables and fills the user configuration from the stored sentences,
     * falling back to the defaults when none are stored.
     */
    @Override
    public void init() {
        // Stored values replace the field defaults. logToSystem is declared further down, but its
        // field initializer runs at construction, before init.
        logEnabled = getObservable("logEnabled", logEnabled, "To log or not to log");
        logToSystem = getObservable("logToSystem", logToSystem, "Log errors to Regulus run log");
        hwVersion = getObservable("hwVersion", hwVersion, "Last stored hardware version");
        fwVersion = getObservable("fwVersion", fwVersion, "Last stored firmware version");
        confReport = getObservable("confReport", confReport, 
                "Send to shore configuration information after boot");
        confObs = getObservable("confObs", confObs, 
                    "NMEA sentence parameters to configure the Airmar weather station");
        // usrConf parses user PAMTC commands and runConf parses the station's PAMTR replies. Both
        // use the same group indexes.
        usrConf = new ConfigurationHandler(M_PAMTC, AirmarWeatherConsts.GRP_ID, AirmarWeatherConsts.GRP_OPTION);
        runConf = new ConfigurationHandler(M_PAMTR, AirmarWeatherConsts.GRP_ID, AirmarWeatherConsts.GRP_OPTION);
        
        // Only an empty stored array falls back to the defaults. A non-empty array is processed as
        // is, and the list of rejected commands it returns is not checked here.
        if (confObs.get().length > 0) {
            usrConf.processAll(confObs.get());
            
        }
        else {
            log(Log.Level.Warning, "init", "Invalid commands in observable, restoring defaults");
            usrConf.processAll(AirmarWeatherConsts.DEFAULT_SENTENCES);
        }
    }
    
    /**
     * Checks if the Airmar device is found and notifies the service handler that serice is ready.
     * @param dev      Device driver object if Airmar driver was found.
     */
    private void handleDevice(AirmarWeatherDeviceDriver dev) {
        airmarDev = dev;
        // The driver is allowed to settle before the power listener and NMEA subscription are
        // attached.
        airmarDev.waitUntilNotChanging();
        airmarDev.getActualPowerProperty().addListener(powerHandler);
        airmarDev.subscribeToNMEAStrings(this);
        log(Log.Level.Informative, "handleDevice", dev.getTag());
        setStateAsync(ServiceState.Happy);
    }
    
    /**
     * Handler used to determine if the device was powered on or off.
     */
    ObservableObject.Listener<Device.PowerState> powerHandler = new ObservableObject.Listener<Device.PowerState>() {
        @Override public void observableChanged(ObservableObject<Device.PowerState> source, 
                                                Device.PowerState oldValue, Device.PowerState newValue) {
            // Power states other than OFF and ON are ignored.
            if (newValue.equals(Device.PowerState.OFF)) {
                log(Log.Level.Warning, "powerHandler", "Airmar powered OFF");
                setStateAsync(ServiceState.Unhappy);
            }
            if (newValue.equals(Device.PowerState.ON)) {
                log(Log.Level.Warning, "powerHandler", "Airmar powered ON");
                // The next NMEA string from the station triggers a full configure and version
                // query in incomingNMEAString.
                initialized = false;
                setStateAsync(ServiceState.Happy);
            }  
        }
    };
    
    /**
     * Sends the given command to the Airmar driver to send via a serial port.
     * Logs the action based on the given source. Converts the default delimeter from ':' to 
     * ','.
     * @param msg      String to log the user method that send the command.
     * @param command  Command to send to Airmar device.
     */
    private void logSend(String msg, String command) {
        if (airmarDev != null) {
            // Stored commands use COMMA_SUBSTITUTE in place of commas, so real commas are restored
            // before sending.
            String cmd = command.replace(AirmarWeatherConsts.COMMA_SUBSTITUTE, ',');
            log(Log.Level.Informative, msg, cmd);
            airmarDev.sendString(cmd);
        }
        else {
            log(Log.Level.Warning, "logSend", "unable to find airmarDriver");
        }  
    }
    
    private ObservableObject<Boolean> logToSystem = new ObservableObject<Boolean>(true);
    public void setLogToSystem(boolean b) {
        logToSystem.set(b);
    }

    /**
     * Warning and Severe entries go to the service log only while logToSystem is true. Every level
     * goes to the file log while logEnabled is true.
     */
    public void log(Log.Level level, String src, String msg) {
        if (logToSystem.isTrue()) {
            if (level == Log.Level.Warning) {
                 warn(src + ":" + msg);
            }
            if (level == Log.Level.Severe) {
                 severe(src + ":" + msg);
            }
        }
        if (logEnabled.isTrue()) {
            // logLock guards lazy creation against logListener and undeploy closing the log and
            // setting it to null concurrently.
            synchronized (logLock) {
                if (log == null) {
                    log = new Log(this, getTag()); // create on first use
                }
                log.log(level, src, msg);
            }
        }
    }
    
    /**
     * Handler for new user configurations. Invalid configurations are reverted; valid ones
     * that differ from the running configuration are loaded to the station.
     */
    ObservableObject.Listener<String[]> configListener = new ObservableObject.Listener<String[]>() {
        @Override 
        public void observableChanged(ObservableObject<String[]> source, String[] oldValue, 
                                      String[] newValue) { 
            // Every command must match PAMTC after comma restoration, or the whole array is set
            // back to oldValue.
            if (airmarDev == null || !validPamtcCmds(newValue)) {
                log(Log.Level.Warning, "configListener", 
                        "invalid configuration or driver not happy, restoring configuration");
                source.set(oldValue);
            }
            else {
                // While the driver is not Happy, the new value stays in confObs but is applied
                // neither to usrConf nor to the station.
                if (airmarDev.getState() == ServiceState.Happy) {
                    // Clearing first makes usrConf hold only the new set, not a merge with the old
                    // one.
                    usrConf.clearAll();
                    List<String> badConfigs = usrConf.processAll(newValue);
                    if (!badConfigs.isEmpty()) {
                        for (String badConfig : badConfigs) {
                            log(Log.Level.Warning, "configListener", "unprocessed: " + badConfig);
                        }
                        log(Log.Level.Warning, "configListener", 
                            "bad user configurations, restoring previous configs");
                        // Rolls usrConf and the observable back together, so they agree again.
                        usrConf.clearAll();
                        usrConf.processAll(oldValue);
                        source.set(oldValue);
                    }
                    else if (!configEquals(runConf.getCommands(), usrConf.getCommands())) {
                        log(Log.Level.Informative, "configListener", 
                            "new user configuration, configuring station");
                        configureStation();
                    }
                }
            }
        }
    };
    
    private boolean validPamtcCmds(String[] commands) {
        for (String command : commands) {
            if (!M_PAMTC.reset(command.replace(AirmarWeatherConsts.COMMA_SUBSTITUTE, ',')).find()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Device Listeren used to find if the Airmar device has been created.
     */
    private final DeviceManager.DeviceCreationListener devListener = 
                                                new DeviceManager.DeviceCreationListener() {
        public void deviceCreated(Device d) {
            if (d instanceof AirmarWeatherDeviceDriver)
                handleDevice((AirmarWeatherDeviceDriver) d);
        }
    };
    
    /**
     * Observable listener used to close and undeploy the log file once it has been disabled.
     */
    private final ObservableObject.Listener<Boolean> logListener 
                                                = new ObservableObject.Listener<Boolean>() {
        @Override public void observableChanged(ObservableObject<Boolean> source, 
                                                Boolean oldValue, Boolean newValue) {
            if (!newValue) {
                synchronized (logLock) {
                    if (log != null) {
                        log.close();
                        log.undeploy();
                        log = null;
                    }
                }
            }
        }
    };

    @Override
    public ServiceState start() {
        // The service reports Unchanged here. It becomes Happy only once handleDevice sees the
        // Airmar driver.
        devManager.addDeviceCreationListener(devListener);
        logEnabled.addListener(logListener);        
        confObs.addListener(configListener); // Listen for any new configurations
        return ServiceState.Unchanged;
    }
        
    /**
     * Close main service and undeploy itself. Unsubscribes from the driver and removes the
     * log and device creation listeners.
     */
    @Override
    public void undeploy() {
        try {
            if (context != null) {
                try {
                    if (getState().stage != ServiceState.Stage.Terminal) {
                        close();
                    }
                }
                finally {
                    // close() must leave the service Terminal before the listeners are detached.
                    assert getState().stage == ServiceState.Stage.Terminal : "Undeploying non-dead service";
                    if (airmarDev != null) {
                        airmarDev.unsubscribeToNMEAStrings(this);
                        airmarDev.getActualPowerProperty().removeListener(powerHandler);
                    }
                    synchronized (logLock) {
                        if (log != null) {
                            log.close();
                            log.undeploy();
                            log = null;
                        }
                    }
                    logEnabled.removeListener(logListener);
                    confObs.removeListener(configListener);
                    if (devManager != null) {
                        devManager.removeDeviceCreationListener(devListener);
                    }
                }
            }
        }
        finally {
            // Runs even if close or listener removal throws.
            super.undeploy();
        }
    }
    
    private int postCnt = 0;
    public void clearPostCnt() {
        postCnt = 0;
    }
    public int getPostCnt() {
        return postCnt;
    }
    private String lastPost = "UNDEF";
    private long lastPostMs;
    
    /**
     * Processes NMEA strings received from the Airmar driver. Looks for 'EN', 'QV', 'QPS', and
     * 'WIND' sentence. Also used to determine if the service needs to be initalized.
     * @param s      NMEA strings sent from the Airmar driver.
     * @param d      NMEA driver that sent the string.
     */
    @Override
    public void incomingNMEAString(String s, NmeaDriver d) {
        // The POST sentence is accepted with or without the leading '$'.
        boolean post = s.startsWith("PAMTT,POST") || s.startsWith("$PAMTT,POST");
        
        // Initializes on the first string after power on, and again on every POST result
        if (!initialized || post) {
            // This is set before the try, so a failed configure is not retried on every string. It
            // is retried only after power ON or the next POST.
            initialized = true;
            try {
                // Wait before configuring the station
                Service.sleep(WAIT_TIMEOUT); 
                log(Log.Level.Warning, "incomingNMEAString", "initializing airmarWeather");
                // Blocks the caller for the 3 s sleep plus up to three 3 s waits (run config, FW,
                // HW), so up to about 12 s in the worst case.
                configureStation();
                reqFwVersion();
                reqHwVersion();
                if (post) {
                    // Keeps the text between the POST prefix and the first "WX". For example,
                    // "$PAMTT,POST,A1B2WX9" becomes "A1B2".
                    lastPost =  s.replaceAll("^\\$?PAMTT,POST,", "").replaceAll("WX.*", "");
                    lastPostMs = ts.currentTimeMillis();
                    postCnt++;
                }
                // At most MAX_CONF_REPORT (10) reports are sent, counted across inits and POSTs.
                if (confReport.get() && confReportCnt < MAX_CONF_REPORT) {
                    AlarmMessage.ReporterType t = AlarmMessage.ReporterType.SENSOR;
                    gar.reportEvent(getTag(), Regulus32AlarmTypeIds.AIRMAR_WEATHER_CONFIG_REPORT, 
                        t, String.format("AirmarWX %s", getInfoString()));
                    confReportCnt++;
                }
            }
            catch (Exception e) {
                log(Log.Level.Warning, "incomingNMEAString", e.toString());
            }
        }
        
        // Filter for EN sentence; received when sent configuration commands.
        // Working count of all configuration commands, needed to identify when done.
        if (s.startsWith("PAMTR,EN") || s.startsWith("$PAMTR,EN")) {
            processPamtrEn(s);
        }
        
        // QV Sentence to get FW version
        else if (s.startsWith("PAMTR,QV") || s.startsWith("$PAMTR,QV")) {
            processPamtrQv(s);
        }
        
        // QPS Sentence to get HW version
        else if (s.startsWith("PAMTR,QPS") || s.startsWith("$PAMTR,QPS")) {
            processPamtrQps(s);
        }
        
        // WIND Sentence holding the wind filter parameters
        else if (s.startsWith("PAMTR,WIND") || s.startsWith("$PAMTR,WIND")) {
            processPamtrWind(s);
        }
        
    }

    /** 
     * Adds an EN response to the running configuration. The first response gives the number
     * of configurations to expect; once all are received the configuration observable is updated.
     * @param s      NMEA response string.
     */
    private synchronized void processPamtrEn(String s) {
        if (runConf != null) {
            // Every EN reply is recorded, including the one that carries the count.
            runConf.process(s);
            // With a count of 3, the first reply sets configCnt to 3 and decrements it to 2, and
            // the third reply brings it to 0. So the count includes the reply that carried it.
            if (configCnt == 0 && M_PAMTR_CNT.reset(s).find()) {
                configCnt = Integer.valueOf(M_PAMTR_CNT.group(AirmarWeatherConsts.GRP_COUNT));
            }
            if (configCnt > 0) {
                configCnt--;
                if (configCnt == 0) {
                    // The lock order is the service monitor, then requestLock. Code holding
                    // requestLock must not take the service monitor.
                    synchronized (requestLock) {
                        // The running config is written back in PAMTC form with the comma
                        // substitute, the same form configListener validates.
                        confObs.set(runConf.getPrefixCommands(AirmarWeatherConsts.PAMTC_PREFIX.replace(',', AirmarWeatherConsts.COMMA_SUBSTITUTE)));
                        log(Log.Level.Informative, "processPamtrEn", 
                                            String.format("updated observable with %d commands", 
                                                        runConf.size()));
                        // Wakes getRunConfig. All requestLock waiters wake on any reply, so a
                        // waiter cannot tell which reply arrived and returns whatever its field
                        // holds.
                        requestLock.notifyAll();
                    }
                }
            }
            else {
                // An EN reply that arrives before any count is known is still recorded in runConf,
                // but does not advance the tally.
                log(Log.Level.Warning, "processPamtrEn", "unable to determine config size");
            }
        }
        else {
            log(Log.Level.Warning, "processPamtrEn", "runConf not initialized");
        }
    }
    
    private synchronized void processPamtrQv(String string) {
        synchronized (requestLock) {
            log(Log.Level.Informative, "processPamtrQv", string);
            fwVersion.set(formatFwVersion(string));
            requestLock.notifyAll();
        }  
    } 
    
    public String formatFwVersion(String info) {
        // Returns "UNDEFINED" when the reply does not match the QV pattern.
        return !M_PAMTR_QV.reset(info).find() 
                ? "UNDEFINED"
                : String.format("{B1: %s, A1: %s, B2: %s, A2: %s, GPS: %s, COMP: %s}", 
                            M_PAMTR_QV.group(AirmarWeatherConsts.GRP_BOOT1_FW),
                            M_PAMTR_QV.group(AirmarWeatherConsts.GRP_APP1_FW),
                            M_PAMTR_QV.group(AirmarWeatherConsts.GRP_BOOT2_FW),
                            M_PAMTR_QV.group(AirmarWeatherConsts.GRP_APP2_FW),
                            M_PAMTR_QV.group(AirmarWeatherConsts.GRP_GPS_FW),
                            M_PAMTR_QV.group(AirmarWeatherConsts.GRP_COMP_FW));
    }

    private synchronized void processPamtrQps(String string) {
        synchronized (requestLock) {
            log(Log.Level.Informative, "processPamtrQps", string);
            hwVersion.set(formatHwVersion(string));
            requestLock.notifyAll();
        } 
    }
    
    public String formatHwVersion(String info) {
        return !M_PAMTR_QPS.reset(info).find()
                ? "UNDEFINED"
                : String.format("{Part: %s, SN: %s, Model: %s}",
                    M_PAMTR_QPS.group(AirmarWeatherConsts.GRP_PART_NUM),
                    M_PAMTR_QPS.group(AirmarWeatherConsts.GRP_SN),
                    M_PAMTR_QPS.group(AirmarWeatherConsts.GRP_MODEL));
    }

    private void processPamtrWind(String string) {
        synchronized (requestLock) {
            log(Log.Level.Informative, "processPamtrWind", string);
            windFilterParms = string;
            requestLock.notifyAll();
        } 
    }
    
    private void reqConfig() {
        synchronized (requestLock) {
            // Starts a fresh tally, so the next counted EN reply defines the expected size. Called
            // with requestLock already held by getRunConfig, which is allowed because the lock is
            // reentrant.
            configCnt = 0;
            runConf.clearAll(); // Clear previous config
            logSend("reqConfig", AirmarWeatherConsts.CMD_REQ_CONF);
        } 
    }
    
    public void writeToEEPROM() {
        log(Log.Level.Warning, "writeToEEPROM", "writing to EEPROM!");
        logSend("writeToEEPROM", AirmarWeatherConsts.CMD_WR_CONF);
    }
    
    private String formatConfig(String[] commands) {
        StringBuilder b = new StringBuilder();
        for (String command : commands) {
            b.append("[").append(command).append("]");
        }
        return  b.toString();
    }
    
    private boolean configEquals(String[] a, String[] b) {
        // Arrays holding the same commands in a different order are treated as different, which
        // triggers a reconfigure.
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (!a[i].equals(b[i])) {
                return false;
            }
        }
        return true;
    }
    
    @UsedByPilots(label = "Get HW Version",
                  tooltip = "Query weather station for HW version")
    /**
     * Query the station for the airmar weather station hardware version.
     * @return        last known HW version, updated if the station answered in time.
     */
    public String reqHwVersion() {
        try {
            synchronized (requestLock) {
                logSend("reqHwVersion", AirmarWeatherConsts.CMD_REQ_HW);
                // wait() releases requestLock so the reply handler can enter and notify. It
                // returns on the first notify or after 3000 ms, and the result may be the previous
                // or default text.
                requestLock.wait(WAIT_TIMEOUT);
            } 
        }
        catch (InterruptedException e) {
            log(Log.Level.Warning, "reqHwVersion", e.toString());
        }
        return hwVersion.get(); 
    }
    
    @UsedByPilots(label = "Get FW Version",
                  tooltip = "Query weather station for FW version")
    /**
     * Query the station for the apps and boot firmware version.
     * @return        last known FW version, updated if the station answered in time.
     */
    public String reqFwVersion() {
        try {
            synchronized (requestLock) {
                logSend("reqFwVersion", AirmarWeatherConsts.CMD_REQ_FW);
                requestLock.wait(WAIT_TIMEOUT);
            } 
        }
        catch (InterruptedException e) {
            log(Log.Level.Warning, "reqFwVersion", e.toString());
        }
        return fwVersion.get(); 
    }
    
    /**
     * Disable all configurations.
     */
    public void disableAll() {
        logSend("disableAll",  AirmarWeatherConsts.CMD_DIS_ALL);
    }
    
    /**
     * Disable serial outpt of weather station.
     */
    public void disableTx() {
        logSend("disableTx", AirmarWeatherConsts.CMD_SUSPEND_TX);
    }
    
    /**
     * Enable serial output of weather station.
     */
    public void resumeTx() {
        logSend("resumeTx", AirmarWeatherConsts.CMD_RESUME_TX);
    }
    
    @UsedByPilots(label = "Load Config",
                  tooltip = "Load user configurations to weather station.",
                  expert = true)
    /**
     * Loads user configurations to the weather station. First disables any previous configurations
     * and loads the user configurations to the weather station. Then requests the running
     * configuration from the station.
     */
    public void configureStation() {
        String[] configs = usrConf.getPrefixCommands(AirmarWeatherConsts.PAMTC_PREFIX);
        if (configs.length > 0) {
            // Outputs that are not in the user set are switched off before the user commands are
            // sent.
            disableAll();
            for (String config : configs) {
                logSend("configureStation", config);
            }
            // Blocks for up to WAIT_TIMEOUT while the EN replies rebuild runConf and confObs.
            getRunConfig(); // Calling get config will set the new running config
        }
        else {
            log(Log.Level.Warning, "configureStation", "Empty config.");
        }
        
    }
    
    @UsedByPilots(label = "Log",
            tooltip = "To log or not to log")
    public void setLog(boolean b) {
        logEnabled.set(b);
    }

    
    @UsedByPilots(label = "Load Defaults",
            tooltip = "Loads [ZDA:1:10][GGA:1:10][HDG:1:10][XDRA:1:10][XDRB:1:10][MDA:1:10]",
            expert=true)
    public void loadDefaultConfig() {
        // Requires a completed init. confObs changes only when the station's EN replies complete.
        if (initialized && usrConf != null) {
            usrConf.clearAll();
            usrConf.processAll(AirmarWeatherConsts.DEFAULT_SENTENCES);
            configureStation();
        }
        else {
            log(Log.Level.Warning, "loadDefaultConfig", "Weather station not initalized.");
        }
        
    }
    
    @UsedByPilots(label = "Get Running Config",
                  tooltip = "Print the running configurations.")
    /**
     * Requests the running configurations from the station and responds with them.
     */
    public String getRunConfig() {
        try {
            synchronized (requestLock) {
                reqConfig();
                requestLock.wait(WAIT_TIMEOUT);
            } 
        }
        catch (InterruptedException e) {
            log(Log.Level.Warning, "getRunConfig", e.toString());
        }
        // CONFIG_ERR means no EN reply was recorded in time. After a timeout, runConf may hold
        // only part of the config.
        return runConf.isEmpty() ? CONFIG_ERR : formatConfig(runConf.getCommands());
        
    }
    
    @UsedByPilots(label = "Update Config",
                  paramLabels = "PAMTC,EN,<2>,<3>,<4>",
                  tooltip = "<2>=NMEA_CMD,<3>=[0=OFF,1=ON],<4>=1/10 second interval.",
                  expert = true)
    /**
     * Updates the configuration based on the parameters.
     * @param command  String command
     * @return         Response if the string was able to be processed
     */
    public String updateConfig(String command) {
        String response = "Invalid command " + command;
        if (command != null && !command.isEmpty() && usrConf != null) {
            // Changes usrConf only. The station is not updated until configureStation runs.
            if (usrConf.process(command)) {
                log(Log.Level.Informative, "updateConfig", command);
                return getUsrConfig();
            }
            response = "Unable to process: " + command;
        }
        return response;
    }
    
    @UsedByPilots(label = "Get User Config",
                  tooltip = "Print the configurations, MAY NOT be equal to running config",
                  expert = true)
    public String getUsrConfig() {
        return usrConf != null ? formatConfig(usrConf.getCommands()) : "No configuration loaded.";
    }
    
    @UsedByPilots(label = "Get NMEA Definition",
                  tooltip = "Description for NMEA sentence",
                  expert = true)
    public String getDefinition(String command) {
        String def = "UNDEFINED";
        try {
            // valueOf throws on a null or unknown name, and either case leaves "UNDEFINED".
            def = AirmarNmeaEnum.valueOf(command).getDescription();
        }
        catch (Throwable t) {
            log(Log.Level.Warning, "getDefinition",  "unknown command " + command);
        }
        
        return def;
    }
    
    @UsedByPilots(label = "Get Available NMEA Commands",
                  tooltip = "Lists all available configurable commands for the weather station",
                  expert = true)
    public String getCommandList() {
        // The valid sentences are stored '|'-separated for the regex and are shown
        // comma-separated.
        return AirmarWeatherConsts.VALID_NMEA_SENTENCES.replace('|', ',');
    }  
    
    /**
     * Enables or disables the on-board wind filter.
     */
    public void toggleWindFilter(boolean b) {
        if (b) {
            logSend("Enable filter", AirmarWeatherConsts.CMD_WND_FLTR_ON);
        }
        else {
            logSend("Disable filter", AirmarWeatherConsts.CMD_WND_FLTR_OFF);
        }
        log(Log.Level.Warning, "toggleWindFilter", 
            String.format("User has toggled wind filter to: %b", b));      
    }
    
    public String reqWindConfig() {
        try {
            synchronized (requestLock) {
                // Preset so that a timeout returns CONFIG_ERR instead of a stale wind reply.
                windFilterParms = CONFIG_ERR;
                logSend("reqWindConfig", AirmarWeatherConsts.CMD_REQ_WND_FLTR);
                requestLock.wait(WAIT_TIMEOUT);
            } 
        }
        catch (InterruptedException e) {
            log(Log.Level.Warning, "reqWindConfig", e.toString());
        }
        return windFilterParms;
    }
    
    @UsedByPilots(label = "Toggle ship to shore config report",
                  tooltip = 
                        "Used to enable/disable the weather station configuration report "
                        + "after initalization. Resets counter when disabled.",
                  expert = true)
    public void setConfReport(boolean b) {
        if (!b) {
            confReportCnt = 0;
        }
        confReport.set(b); 
    }
    
    public String getInfoString() {
        return String.format("HW=%s,FW=%s,CFG=%s,POST=%s@%d,RPTS=%d/%d",
                      hwVersion.get(), fwVersion.get(),formatConfig(runConf.getCommands()),
                      lastPost, lastPostMs/1000, confReportCnt, MAX_CONF_REPORT);
        
    }
    
    @Override
    public Map<String, Object> getStatusRecord() {
        Map<String, Object> status = super.getStatusRecord();
        status.put("hw", hwVersion.get());
        status.put("fw", fwVersion.get());
        status.put("runCfg", formatConfig(runConf.getCommands()));
        status.put("postCnt", postCnt);
        status.put("reportCnt", confReportCnt);
        status.put("lastPost", lastPost);
        status.put("lastPostDate", ISO8601Date.toString(lastPostMs));
        return status;
    }
}
