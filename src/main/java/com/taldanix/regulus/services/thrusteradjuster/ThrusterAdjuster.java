/*
 * Watches each thruster state change on the thruster found through the device manager and counts
 * states where power or RPM is asked for but the actual value is at or below a configurable
 * threshold. The listener added in deviceCreated does the counting; when the run of consecutive
 * bad states reaches the configured limit it may report an alarm, stops the thruster and runs
 * queryPDC. queryPDC writes a sequence of values to one field of the thruster's port and dumps the
 * port after each write, storing the combined text unless a dump shows the thruster on. start must
 * run before that path, because it creates the separate log that queryPDC writes to.
 */
package com.taldanix.regulus.services.thrusteradjuster;

import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.communicatus.messages.AlarmMessage;
import com.taldanix.regulus.amps.AMPSDomain;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSModule;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.ReganThruster;
import com.taldanix.regulus.devices.ThrusterState;
import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.services.VehicleAlarmReporter;
import com.taldanix.regulus.services.WGService;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.StringUtilities;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Monitors actual vs. desired thruster power and RPM.
 * When errors reach a configurable threshold, stops the thruster, reports an alarm
 * and reads the thruster drive's status flags.
 */

@WGService
@Scriptable("thrusterAdjuster")
public class ThrusterAdjuster extends Service implements DeviceManager.DeviceCreationListener {

    protected static final int[] THRUSTER_ERROR_CODES = {
        255,
        82
    };
    
    /**
     * Port field that doStep writes before each dump; the dump itself covers NUM_FIELDS_TO_READ
     * fields beginning at FIELD_TO_START_READING.
     */
    protected static final int FIELD_TO_WRITE = 23;
    protected static final int FIELD_TO_START_READING = 0;
    protected static final int NUM_FIELDS_TO_READ = 126;
    /**
     * One value per dump step, indexed by the loop counter in queryPDC, so its length must be at
     * least NUM_STEPS.
     */
    protected static final int[] STEP_WRITE_VALUE = { 100, 0, 101 };
    protected static final int NUM_STEPS = 3;
    protected static final int MODULE_ADDR = 1;
    
    /**
     * Captures the single character right after "Hex:"; thrusterIsOn applies it with lookingAt, so
     * the text must start with that prefix.
     */
    protected final Pattern p = Pattern.compile("Hex:([0-9A-Z])");
    
    @Dependency @StartWhen(ServiceState.Running)
    protected VehicleAlarmReporter gar;

    @Dependency @StartWhen(ServiceState.Running)
    protected DeviceManager dm; 
    
    @Dependency
    @StartWhen(ServiceState.Running)
    protected AMPSManager ampsManager;
    
    private ReganThruster thruster;
    private ObservableObject<Integer> sequentialErrorThreshold = new ObservableObject(5);
    private ObservableObject<Float> actualPowerErrThresholdWatts = new ObservableObject(2.0f);
    private ObservableObject<Integer> actualRpmErrThreshold = new ObservableObject(10);
    private ObservableObject<Boolean> reportErrors = new ObservableObject(true);

    /**
     * Reset to zero by any acceptable state, so it counts only an unbroken run of bad states;
     * totalErrorCount is never reset here.
     */
    private AtomicInteger sequentialErrorCount = new AtomicInteger(0);
    private ThrusterState lastThrusterStatus = ThrusterState.empty;
    private AtomicInteger totalErrorCount = new AtomicInteger(0);
    private AtomicInteger thrusterStopCount = new AtomicInteger(0);
    /**
     * Volatile because the listener writes it while pilot calls read it through getLastPDCDump.
     */
    private volatile String lastPDCDump = "";
    
    /**
     * Passes each field's starting value, a name and a description to getObservable and keeps the
     * observable it returns, so the setters and the listener work on the returned objects from
     * then on.
     */
    public void init() {
        sequentialErrorThreshold = getObservable("sequentialErrorThreshold", sequentialErrorThreshold, "number of actual/desired power errors to accumulate before taking action");
        actualPowerErrThresholdWatts = getObservable("actualPowerErrThresholdWatts", actualPowerErrThresholdWatts, "error power threshold (Watts) used for checking possible thruster error");
        actualRpmErrThreshold = getObservable("actualRpmErrThreshold", actualRpmErrThreshold, "error RPM threshold used for checking possible thruster error");
        reportErrors = getObservable("reportErrors", reportErrors, "report alarms to shore if error conditions met");
    }
    
    @UsedByPilots(label="Set Sequential Error Threshold", tooltip="Set the number of allowable errors before stopping the thruster and adjusting the rudder parameters", expert=true)
    public void setSequentialErrorThreshold(final int newValue) {
        sequentialErrorThreshold.set(newValue);
    }
    
    @UsedByPilots(label="Get Sequential Error Threshold", tooltip="Get the number of allowable errors before stopping the thruster and adjusting the rudder parameters")
    public int getSequentialErrorThreshold() {
        return sequentialErrorThreshold.intValue();
    }
    
    @UsedByPilots(label="Set Thruster Power Threshold", tooltip="Set the minimum power threshold to determine a thruster failure", paramLabels="Watts", expert=true)
    public void setActualErrThresholdWatts(final float newValue) {
        actualPowerErrThresholdWatts.set(newValue);
    }

    @UsedByPilots(label="Get Thruster Power Threshold", tooltip="Get the minimum power threshold to determine a thruster failure")
    public float getActualErrThresholdWatts() {
        return actualPowerErrThresholdWatts.floatValue();
    }

    @UsedByPilots(label="Set Thruster RPM Threshold", tooltip="Set the minimum RPM threshold to determine a thruster failure", expert=true)
    public void setActualRpmErrThreshold(final int newValue) {
        actualRpmErrThreshold.set(newValue);
    }

    @UsedByPilots(label="Get Thruster RPM Threshold", tooltip="Get the minimum RPM threshold to determine a thruster failure")
    public int getActualRpmErrThreshold() {
        return actualRpmErrThreshold.intValue();
    }

    @UsedByPilots(label="Enable/Disable Alarm Reporting", tooltip="Enable / Disable alarm reporting when a failure is detected", paramLabels="true = enabled, false = disabled", expert=true)
    public void setReportErrors(final boolean newValue) {
        reportErrors.set(newValue);
    }
    
    @UsedByPilots(label="Get Enable/Disable Alarm Reporting")
    public boolean getReportErrors() {
        return reportErrors.isTrue();
    }
    
    /**
     * Setting this back to zero lets the stop action fire again, since the listener acts only when
     * the count equals the threshold.
     */
    public void setSequentialErrorCount(int newValue) {
        this.sequentialErrorCount.set(newValue);
    }

    @UsedByPilots(label="Get Current Sequential Error Count")
    public int getSequentialErrorCount() {
        return this.sequentialErrorCount.get();
    }
    
    
    /**
     * Registers for device creation so deviceCreated can pick up the thruster, and creates the log
     * that queryPDC needs; the state is left unchanged here and becomes Happy only once a thruster
     * is found.
     */
    public ServiceState start() {
        dm.addDeviceCreationListener(this);
        thrusterAdjusterCommandWorkaroundLog = new Log(this, getTag());
        thrusterAdjusterCommandWorkaroundLog.inform("started other log");
        return ServiceState.Unchanged;
    }
    
    /**
     * Keeps the most recently created ReganThruster and attaches the state listener to it; other
     * device types are ignored.
     */
    public void deviceCreated(Device device) {
        if(device instanceof ReganThruster) {
            note("found thruster");
            thruster = (ReganThruster) device;
            addThrusterListener();
            setStateAsync(ServiceState.Happy);
        }
    }

    /**
     * Returns false, attaching nothing, when no thruster has been found yet.
     */
    public boolean addThrusterListener() {
        if(thruster != null) {
            thruster.addThrusterStateListener(thrusterStateListener);
            return true;
        }
        return false;
    }

    public boolean removeThrusterListener() {
        if(thruster != null) {
            thruster.removeThrusterStateListener(thrusterStateListener);
            return true;
        }
        return false;
    }
    
    /**
     * Each cleanup step is null-guarded, and the finally block makes sure the parent undeploy runs
     * even if one of them throws.
     */
    @Override
    public void undeploy() {
        try {
            if(dm != null) {
                dm.removeDeviceCreationListener(this);
            }
            if (thrusterAdjusterCommandWorkaroundLog != null) {
                thrusterAdjusterCommandWorkaroundLog.close();
            }
            removeThrusterListener();
        } catch(Exception e) {
            warn("undeploy:" + e.getMessage());
        } finally {
            super.undeploy();
        }
    }
    
    @UsedByPilots(label="Status")
    public String getInfoString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("sequentialErrorCount=").append(sequentialErrorCount.intValue());
        sb.append(", totalErrorCount=").append(totalErrorCount.intValue());
        sb.append(", thrusterStopCount=").append(thrusterStopCount.intValue());
        return sb.toString();
    }
    
    @Override
    public Map<String,Object> getStatusRecord() {
        // Adds the counters, thresholds and last thruster state to the map from the parent record.
        final Map<String,Object> status = super.getStatusRecord();
        status.put("sequentialErrorCount", sequentialErrorCount.get());
        status.put("totalErrorCount", totalErrorCount.get());
        status.put("thrusterStopCount", thrusterStopCount.get());
        status.put("actualPowerErrThresholdWatts", actualPowerErrThresholdWatts.get());
        status.put("actualRpmErrThreshold", actualRpmErrThreshold.get());
        status.put("reportErrors", reportErrors.get());
        status.put("sequentialErrorThreshold", sequentialErrorThreshold.get());
        status.put("lastThrusterStatus", lastThrusterStatus.toString());
        return status;
    }
    
    private final ObservableObject.Listener<ThrusterState> thrusterStateListener = new ObservableObject.Listener<ThrusterState>() {
        @Override
        public void observableChanged(ObservableObject oo, ThrusterState oldState, ThrusterState newState) {
            // Reads the thruster state that just arrived.
            final float actualPower = newState.actualPowerWatts;
            final float desiredPower = newState.desiredPowerWatts;
            final int desiredRPM = newState.desiredRpm;
            final int actualRPM = newState.actualRpm;

            // Stored before the checks so that status records and warnings show the state that is
            // being judged.
            lastThrusterStatus = newState;
            
            // A state is bad when power is requested and actual power is at or below the watt
            // threshold, or when RPM is requested and actual RPM is at or below the RPM threshold;
            // with nothing requested the state counts as acceptable. Example: desired 30 W, actual
            // 1.5 W, threshold 2.0 W is bad; desired 0 W and 0 RPM is fine.
            if(((desiredPower != 0) && (actualPower <= actualPowerErrThresholdWatts.floatValue())) ||
                ((desiredRPM != 0) && (actualRPM <= actualRpmErrThreshold.intValue()))){
                final int totalErr = totalErrorCount.incrementAndGet();
                final int err = sequentialErrorCount.incrementAndGet();
                warn("thruster error #"+ err+": "+ lastThrusterStatus);
                
                // Uses equality, so with a threshold of 5 the first four bad states only warn, the
                // fifth stops the thruster, and the sixth onward do nothing more until an
                // acceptable state resets the run.
                if((err == sequentialErrorThreshold.intValue())) {
                    int val = thrusterStopCount.incrementAndGet();

                    String errorMsg = "Stopped thruster and adjusted rudder params"
                            + ", sequentialErrors="+err
                            + ", totalErrors="+totalErr
                            + ", thrusterStopCount="+val
                            + String.format(", portStatus=0x%08X",lastThrusterStatus.status);
                    warn(errorMsg);
                    // Sends an alarm only when reportErrors is set; the stop and the dump happen
                    // either way.
                    if(reportErrors.isTrue()) {
                        AlarmMessage.ReporterType t = AlarmMessage.ReporterType.THRUDDER;
                        gar.reportAlarm(getTag(), Regulus32AlarmTypeIds.THRUSTER_ADJUSTER_STOP_AFTER_TOO_MANY_ERRORS, t, errorMsg);
                    }
                    
                    // stop the thruster
                   thruster.stopUI();

                    // Tells the thruster its power is zero after the stop command.
                    thruster.thrusterPowerIsNow(0.0f);
                    
                    // Reads the port dump right after stopping, while the error state is still
                    // present.
                    queryPDC();
                }
            } else {
                note("thruster state acceptable:"+ lastThrusterStatus);
                sequentialErrorCount.set(0);
            }
        }
    };

    /**
     * Separate log that receives the PDC dump output.
     */
    private Log thrusterAdjusterCommandWorkaroundLog;
    
    /**
     * Checks in turn that the thruster domain exists and reports its hardware as good, that module
     * MODULE_ADDR exists and that the thruster's port (not -1) exists on it; each failed check
     * leaves a one-line explanation as the result. The returned text is always built this way, but
     * lastPDCDump and the log are updated only when no step found the thruster on.
     */
    public String queryPDC() {
        final StringBuilder logInfo = new StringBuilder();
        boolean dataGood = true;
        
        AMPSDomain td = ampsManager.getThrudderDomain();
        
        if (td != null && td.GetHWStatus())  {
            final String thrudderDomainName = td.GetDomainShortDescription();
            
            AMPSModule tdm = td.GetModule(MODULE_ADDR);

            if (tdm != null) {
                final int portNum = thruster.getPortNumber();
                
                if (portNum != -1 && tdm.GetPort(portNum) != null) {
                    
                    // Stops at the first step whose dump shows the thruster on, since dataGood
                    // turns false and the break leaves the loop.
                    for (int i = 0; i < NUM_STEPS && dataGood; i++) {
                        logInfo.append("Step ").append(i+1).append(":");
                        final String stepOutput = doStep(i, thrudderDomainName, portNum);

                        // A blank dump is noted but does not stop the loop; the next step still
                        // runs.
                        if (!StringUtilities.isBlank(stepOutput)) {
                            
                            if (thrusterIsOn(stepOutput)) {
                                logInfo.append("Thruster was on when PDC dump was attempted, so aborting PDC logging.");
                                thrusterAdjusterCommandWorkaroundLog.inform("Thruster was on when PDC dump was attempted, so aborting PDC logging.");
                                dataGood = false;
                                break;
                            } else {
                                logInfo.append(stepOutput).append("\n");
                            }
                        } else {
                            logInfo.append("amps.portDump returned a blank string");
                        }
                    } // end for
                } else {
                    logInfo.append("thrudder domain did not have port ").append(portNum);
                }
            } else {
                logInfo.append("thrudder domain did not have module ").append(MODULE_ADDR);
            }
        } else {
            logInfo.append("thrudder was not ok");
        }

        // A dump cut short because the thruster was on keeps the previous stored dump and writes
        // only the abort message to the log.
        if (dataGood) {
            this.lastPDCDump = logInfo.toString();
            thrusterAdjusterCommandWorkaroundLog.inform(this.lastPDCDump);
        }
        
        return logInfo.toString();
    }
    
    @UsedByPilots(label="getLastPDCDump", tooltip="Get the last pdc dump that was collected when the thruster was detected in an error state 5 times in a row.")
    public String getLastPDCDump() {
        // The volatile field is read once, so the emptiness check and the returned value use the
        // same string.
        final String lastPDCDump = this.lastPDCDump;
        
        if (StringUtilities.isEmpty(lastPDCDump)) {
            return "There have been no recorded errors since the plugin was deployed.";
        } else {
            return lastPDCDump;
        }
    } 
    
    /**
     * Reads the first hex digit after a leading "Hex:" and treats an odd value as the thruster
     * being on. Example: "Hex:3..." gives 3, which is odd, so on; "Hex:A..." gives 10, which is
     * even, so off. Text that is blank or does not start with the prefix counts as off.
     */
    protected boolean thrusterIsOn(final String stepOutput) {
        
        if (StringUtilities.isBlank(stepOutput)) {
            return false;
        }
        
        String firstValue = null;
        final Matcher m = p.matcher(stepOutput);

        if (m.lookingAt()) {
            firstValue = m.group(1);
        }
        
        if (firstValue == null) {
            return false;
        }
        
        return ((Integer.parseInt(firstValue, 16)) % 2 != 0);
    }
    
    /**
     * Writes this step's value to FIELD_TO_WRITE and then returns the dump of the port, so each
     * step's dump reflects its own written value; num must be a valid index into STEP_WRITE_VALUE.
     */
    protected String doStep(final int num, final String thrudderDomainName, final int portNum) {
        ampsManager.writePortField(thrudderDomainName, MODULE_ADDR, portNum, FIELD_TO_WRITE, STEP_WRITE_VALUE[num]);
        return ampsManager.portDump(thrudderDomainName, MODULE_ADDR, portNum,FIELD_TO_START_READING, NUM_FIELDS_TO_READ);
    }
}
