/*
 * Watches log entries for lines matching a set of regex alarm definitions, counts each match per
 * alarm id, and periodically sends a digest alarm that summarizes new occurrences by priority.
 * Definitions are parsed from a JSON array held in the persisted setting into trackedAlarms,
 * falling back to a bundled classpath resource, and every add, remove or edit rewrites that
 * persisted JSON. Each log entry is handed to the executor, filtered by tag and a prefilter
 * string, then matched against the tracked alarms. The first match is merged into observedAlarms,
 * can be written to a separate log, and can run a script action. A fixed-rate task compares
 * per-priority totals with those at the previous report and reports only priorities whose growth
 * reaches their threshold.
 */
package com.taldanix.regulus.services.logalarmreporter;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.logging.Util;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.logging.LogEntry;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.ScriptingService;
import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.regulus.services.VehicleAlarmReporter;
import com.taldanix.regulus.services.WGService;
import com.taldanix.regulus.services.logalarmreporter.RegexAlarm.AlarmPriority;
import com.taldanix.util.Dependency;
import com.taldanix.util.ExceptionUtils;
import com.taldanix.util.ISO8601Date;
import com.taldanix.util.ObservableArray;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.StringUtilities;
import com.taldanix.util.TimeInterval;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

@WGService
@Scriptable("logAlarmReporter")
public class LogAlarmReporter extends Service {

    @Dependency
    Log log;
    @Dependency
    ScheduledExecutorService schedular;
    @Dependency
    VehicleAlarmReporter gar;
    @Dependency
    ScriptingService ss;
    @Dependency
    TimeService time;
    /**
     * Used only by handleLogString to resolve device tags on ParsedAmpsAlarm results.
     */
    @Dependency
    @StartWhen(ServiceState.Initialized)
    DeviceManager dm;

    /**
     * Log lines that fail the check against this text are dropped in handleLogEntry before any
     * regex is tried, so tracked patterns only ever see lines that pass it.
     */
    public final static String PREFILTER_STRING = "AMPSComms"; // default string to filter lines to search for alarms

    public static final String DEFAULT_ALARMS_RESOURCE_NAME = "/DefaultAlarms.json";
    public static final String FIXED_BRIDGE_ALARMS_RESOURCE_NAME = "/FixedBridgeAlarms.json";
    /**
     * Holds the tracked alarm definitions as JSON array text. It is null until init seeds it, and
     * updatePersistedList rewrites it on each change.
     */
    private ObservableObject<String> persistedAlarmList = new ObservableObject<>(null);

    /**
     * Serves both as the default digest period and as the bound handed to digestPeriod's range
     * validator.
     */
    private static final TimeInterval MIN_DIGEST_PERIOD_MINUTES = new TimeInterval("5m");

    /**
     * Names the classpath resource that seeds the persisted list and serves as the fallback when
     * persisted JSON fails to load; loadDefault and loadFixedBridgeAlarms switch it.
     */
    private ObservableObject<String> preferredAlarmSetResourceName = new ObservableObject<>(DEFAULT_ALARMS_RESOURCE_NAME);

    public String getDefaultAlarmList() {
        // Yields "" when the preferred resource is absent and null if reading it fails.
        return getResourceAsString(preferredAlarmSetResourceName.get());
    }
    
    public LogAlarmReporter() {
    }

    private ObservableObject<Boolean> allowAlarmActions = new ObservableObject<>(false);
    private ObservableObject<Boolean> reportAlarmDigest = new ObservableObject<>(true);
    private ObservableObject<Boolean> logAlarmDetails = new ObservableObject<>(true);
    /**
     * The period is both the fixed rate of the digest task and the limit on each alarm's
     * last-observation delta for it to be listed in a digest.
     */
    private ObservableObject<TimeInterval> digestPeriod = new ObservableObject<>(MIN_DIGEST_PERIOD_MINUTES,ObservableObject.rangeCheckValidator(TimeInterval.class, MIN_DIGEST_PERIOD_MINUTES, true, null, false));
    /**
     * Minimum number of new occurrences of this priority since its last report for it to appear in
     * a digest. The comparison is >=, so the critical default of 1 reports every new critical
     * occurrence.
     */
    private ObservableObject<Long> lowPriorityAlarmThreshold = new ObservableObject<>(24L, ObservableObject.rangeCheckValidator(Long.class, 0L, false, null, false));
    private ObservableObject<Long> mediumPriorityAlarmThreshold = new ObservableObject<>(12L, ObservableObject.rangeCheckValidator(Long.class, 0L, false, null, false));
    private ObservableObject<Long> highPriorityAlarmThreshold = new ObservableObject<>(4L, ObservableObject.rangeCheckValidator(Long.class, 0L, false, null, false));
    private ObservableObject<Long> criticalPriorityAlarmThreshold = new ObservableObject<>(1L, ObservableObject.rangeCheckValidator(Long.class, 0L, false, null, false));

    /**
     * Compared exactly against each entry's tag through containsElement, and editable at runtime
     * with the add and remove methods below.
     */
    private ObservableArray<String> serviceTagsToIgnore = new ObservableArray<>(
            "genericAlarmReporter",
            "logAlarmReporter",
            "scripting"
    );

    /**
     * Guards lazy creation and closing of alarmLog. The field is volatile so matching threads see
     * the created log after it is published under the lock.
     */
    private final Object alarmLogLock = new Object();
    private volatile Log alarmLog;

    /**
     * Keyed by alarm id. The sorted skip list makes handleLogString try patterns in id order, so
     * when several patterns match one line, the lowest id wins.
     */
    private final ConcurrentNavigableMap<String, RegexAlarm> trackedAlarms = new ConcurrentSkipListMap<>();
    /**
     * Keyed by alarm id, the same key used in trackedAlarms. Each value accumulates every
     * observation of that alarm, and clearAllObservedAlarms and close empty the map.
     */
    private final ConcurrentMap<String, ParsedLogAlarm> observedAlarms = new ConcurrentHashMap<>();
    /**
     * Holds the text of the last digest sent, or null after a digest pass finds nothing to report.
     */
    private volatile String alertString = null;
    /**
     * Holds the handle of the scheduled digest task, or null when none is scheduled. Start and
     * stop access it under this object's monitor.
     */
    private volatile Future<?> digestFuture;

    /**
     * Indexed by AlarmPriority ordinal, this holds each priority's total occurrence count as of
     * the last digest that reported it. sendDigestAlarm subtracts these baselines to find new
     * occurrences.
     */
    private final long[] lastObservedErrors = new long[AlarmPriority.values().length];

    // Kept so that the very listeners that were added are the ones removed
    private final Consumer<LogEntry> logEntryListener = this::newLogEntry;
    private final ObservableObject.Listener<TimeInterval> digestPeriodChangeListener = this::digestPeriodListener;
    private final ObservableObject.Listener<Boolean> reportAlarmDigestChangeListener = this::reportAlarmDigestListener;
    
    /**
     * Rebinds each setting to the observable that getObservable returns under the given name, with
     * the in-code object as default. The resource name is bound before the persisted list is
     * seeded because the seeding reads it. A null or empty persisted list is filled with that
     * resource's text.
     */
    public void init() {
        allowAlarmActions = getObservable("allowAlarmActions", allowAlarmActions, "action to execute through the scripting service after this alarm has been observed");
        reportAlarmDigest = getObservable("reportAlarmDigest", reportAlarmDigest, "allow digest alarm reporting as events to provide overview");
        logAlarmDetails = getObservable("logAlarmDetails", logAlarmDetails, "log alarm details in a separate log file");
        digestPeriod = getObservable("digestPeriod", digestPeriod, "period to report alarm digest");
        lowPriorityAlarmThreshold = getObservable("lowPriorityAlarmThreshold", lowPriorityAlarmThreshold, "report digest alarm if threshold exceeded");
        mediumPriorityAlarmThreshold= getObservable("mediumPriorityAlarmThreshold", mediumPriorityAlarmThreshold, "report digest alarm if threshold exceeded");
        highPriorityAlarmThreshold = getObservable("highPriorityAlarmThreshold", highPriorityAlarmThreshold, "report digest alarm if threshold exceeded");
        criticalPriorityAlarmThreshold = getObservable("criticalPriorityAlarmThreshold", criticalPriorityAlarmThreshold, "report digest alarm if threshold exceeded");
        serviceTagsToIgnore = getObservable("serviceTagsToIgnore", serviceTagsToIgnore, "ignore log entries generated by these services");
        preferredAlarmSetResourceName = getObservable("preferredAlarmSetResourceName", preferredAlarmSetResourceName);
        persistedAlarmList = getObservable("persistedAlarmList", persistedAlarmList);
        if(persistedAlarmList.get() == null || persistedAlarmList.get().length() == 0){
            persistedAlarmList.set(getResourceAsString(preferredAlarmSetResourceName.get()));
        }
    }

    /**
     * getResource is checked first so a missing resource yields an empty string instead of a null
     * stream. Each byte read is appended as one char. An IOException yields null.
     */
    public String getResourceAsString(String resourceName) {
        if(getClass().getResource(resourceName) == null ){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (InputStream resourceInputStream = getClass().getResourceAsStream(resourceName)) {
            while(resourceInputStream.available() > 0){
                sb.append((char)resourceInputStream.read());
            }
        } catch (IOException ex) {
            severe("Failed to load resource with error", ex);
            return null;
        }
        return sb.toString();
    }

    /**
     * Returns the updated list when the tag is new; otherwise returns a message with the unchanged
     * list. Removal below follows the same pattern.
     */
    public String addServiceTagToIgnore(String s) {
        if (!serviceTagsToIgnore.containsElement(s)) {
            return Arrays.toString(serviceTagsToIgnore.addIfAbsentElement(s));
        }
        return "tag " + s + " already added to the ignore list: " + Arrays.toString(serviceTagsToIgnore.get());
    }

    public String removeServiceTagToIgnore(String s) {
        if (serviceTagsToIgnore.containsElement(s)) {
            return Arrays.toString(serviceTagsToIgnore.removeElement(s));
        }
        return "tag " + s + " is not currently ignored.: " + Arrays.toString(serviceTagsToIgnore.get());
    }

    public String getServiceTagIgnoreList(){
        return Arrays.toString(serviceTagsToIgnore.get());
    }

    @UsedByPilots(label = "Set Digest Low Priority Alarm Threshold", tooltip = "Only report a digest alarm if this count has been exceeded for alarms of low priority.Checked at the rate of the digest report/", expert = true)
    public long setLowPriorityAlarmThreshold(long nv) {
        return lowPriorityAlarmThreshold.set(nv);
    }

    @UsedByPilots(label = "Set Digest Medium Priority Alarm Threshold", tooltip = "Only report a digest alarm if this count has been exceeded for alarms of medium priority.Checked at the rate of the digest report/", expert = true)
    public long setMediumPriorityAlarmThreshold(long nv) {
        return mediumPriorityAlarmThreshold.set(nv);
    }

    @UsedByPilots(label = "Set Digest High Priority Alarm Threshold", tooltip = "Only report a digest alarm if this count has been exceeded for alarms of high priority.Checked at the rate of the digest report/", expert = true)
    public long setHighPriorityAlarmThreshold(long nv) {
        return highPriorityAlarmThreshold.set(nv);
    }

    @UsedByPilots(label = "Set Digest Critical Priority Alarm Threshold", tooltip = "Only report a digest alarm if this count has been exceeded for alarms of critical priority.Checked at the rate of the digest report/", expert = true)
    public long setCriticalPriorityAlarmThreshold(long nv) {
        return criticalPriorityAlarmThreshold.set(nv);
    }

    public void setLogAlarmDetails(boolean nv) {
        logAlarmDetails.set(nv);
    }

    @UsedByPilots(label = "Clear all observed alarms", tooltip = "Clears all observed alarms and their statistics / information")
    public String clearAllObservedAlarms() {
        // The size is captured before clearing so the message reports how many entries were
        // dropped.
        String retVal = "Clearing " + observedAlarms.size() + " observed alarms";
        observedAlarms.clear();
        // Resetting the baselines keeps the next digest's differences from going negative, since
        // totals restart from zero once observedAlarms is empty.
        Arrays.fill(lastObservedErrors, 0);
        return retVal;
    }

    @UsedByPilots(label = "Set Allow Alarm Actions", tooltip = "Allows post alarm actions to be executed", paramLabels = {"true=run script, false=do nothing"}, expert = true)
    public boolean setAllowAlarmActions(boolean nv) {
        return allowAlarmActions.set(nv);
    }

    public String getPersistedAlarmList() {
        return persistedAlarmList.get();
    }

    public String getTrackedAlarms() {
        return trackedAlarms.toString();
    }

    @UsedByPilots(label = "Get List of Tracked Alarms", tooltip = "Returns the list of alarmIds currently being tracked")
    public String getTrackedAlarmIdList() {
        return Arrays.toString(trackedAlarms.keySet().toArray());
    }

    @UsedByPilots(label = "Get Tracked Alarm Details", tooltip = "Returns the tracked alarm details", paramLabels = {"alarmId"})
    public String getTrackedAlarmDetails(String id) {
        RegexAlarm ra = trackedAlarms.get(id);
        if (ra == null) {
            return "id=" + id + " not found";
        } else {
            return ra.toString();
        }
    }

    @UsedByPilots(label = "Update Post Alarm Action", tooltip = "Script executed after an alarm occurs", expert = true)
    public boolean updateAlarmAction(String alarmId, String nv) {
        RegexAlarm aa = trackedAlarms.get(alarmId);
        if (null == aa) {
            return false;
        }
        aa.setAction(nv);
        updatePersistedList();
        return true;
    }
    
    @UsedByPilots(label="Add Alarm to Track", tooltip = "Add a new alarm to track in the system log", paramLabels = {"alarmId", "Regex Pattern", "Post Alarm Script", "className", "priority"}, expert=true)
    public String addAlarmCommand(String alarmId, String regexPattern, String postAlarmAction, String className, String priority) {
        if(trackedAlarms.containsKey(alarmId)){
            return "Invalid / Duplicate id: " + alarmId;
        }
        if(!AlarmPriority.isValidPriority(priority.toUpperCase())){
            return "Invalid priority:" + priority;
        }
        return addAlarm(alarmId, regexPattern, postAlarmAction, className, AlarmPriority.getPriorityVal(priority.toUpperCase()));
    }

    /**
     * The checks are repeated here because this overload can be called directly with an int
     * priority. Any exception thrown while building the RegexAlarm is logged and returned as text,
     * and the alarm is then neither tracked nor persisted.
     */
    public String addAlarm(String alarmId, String regexPattern, String postAlarmAction, String className, int priority) {
        if(trackedAlarms.containsKey(alarmId)){
            return "Invalid / Duplicate id: " + alarmId;
        }
        if(!AlarmPriority.isValidPriority(priority)){
            return "Invalid priority:" + priority;
        }

        try {
            RegexAlarm aa = new RegexAlarm(alarmId, regexPattern, postAlarmAction, className, AlarmPriority.get(priority));
            trackedAlarms.put(alarmId, aa);
            updatePersistedList();
            return "Added: " + aa.toString();
        } catch (Exception e) {
            warn("Unable to add alarm: ", e);
            return "Unable to add alarm: " + e.toString();
        }
    }

    public String updateAlarmPriorityCommand(String alarmId, String priority) {
        priority = priority.toUpperCase();
        if(!AlarmPriority.isValidPriority(priority)){
            return "Invalid priority:" + priority;
        }
        return updateAlarmPriority(alarmId, AlarmPriority.getPriorityVal(priority));
    }

    /**
     * Also updates the matching observed entry, so that entry's past occurrences are counted under
     * the new priority in later totals and digests.
     */
    public String updateAlarmPriority(String alarmId, int priority) {
        if(!AlarmPriority.isValidPriority(priority)){
            return "Invalid priority:" + priority;
        }
        RegexAlarm ra = trackedAlarms.get(alarmId);
        if(null != ra){
            AlarmPriority ap = AlarmPriority.get(priority);
            ra.setPriority(ap);
            ParsedLogAlarm pla = observedAlarms.get(alarmId);
            if(null != pla){
                pla.setPriority(ap);
            }
            updatePersistedList();
            return "Updated " + alarmId + " priority to " + ap;
        } else {
            return "Invalid id: " + alarmId;
        }
    }

    public String updatePostAlarmAction(String alarmId, String newAction){
        RegexAlarm ra = trackedAlarms.get(alarmId);
        if(null != ra){
            ra.setAction(newAction);
            updatePersistedList();
            return "Updated " + alarmId + " postAlarmAction to " + newAction;
        } else {
            return "Invalid id: " + alarmId;
        }
    }
    /**
     * Only the tracked definition changes; existing observations keep their counts.
     */
    public String updateAlarmPattern(String alarmId, String regexPattern){
        RegexAlarm ra = trackedAlarms.get(alarmId);
        if(null != ra){
            ra.setPattern(regexPattern);
            updatePersistedList();
            return "Updated " + alarmId + " pattern to " + regexPattern;
        } else {
            return "Invalid id: " + alarmId;
        }
    }


    @UsedByPilots(label="Remove Alarm", tooltip = "Remove an alarm to no longer track in the system log", paramLabels = {"alarmId"}, expert=true)
    public boolean removeAlarm(String alarmId) {
        RegexAlarm aa = trackedAlarms.remove(alarmId);
        if (aa == null) {
            return false;
        }
        updatePersistedList();
        observedAlarms.remove(alarmId);
        return true;
    }

    protected void updatePersistedList(){
        // Each alarm is serialized with toStringOfJson and the strings are sorted, so the same set
        // of alarms always yields the same text. For example, no alarms gives "[]" and two give
        // "[{...},{...}]".
        String toPersist = trackedAlarms.values().stream().map(RegexAlarm::toStringOfJson).sorted().collect(Collectors.joining(",", "[","]"));
        warn("persisting ",toPersist);
        persistedAlarmList.set(toPersist);
    }

    /**
     * Returns the number of array entries, or -1 at the first entry that is not a JSON object,
     * throws while converting, or converts to null. Entries added before a failure stay in
     * trackedAlarms, and the caller clears them. An entry with a repeated id replaces the earlier
     * one, so the count can exceed the map size.
     */
    private int updateTrackedAlarmsHelper(JsonReader jsonReader){
        JsonArray alarms = jsonReader.readArray();
        int numAlarms = 0;

        JsonObject alarmEntry = null;
        for (JsonValue jsonEntry : alarms) {
            try{
                numAlarms++;
                alarmEntry = (JsonObject)jsonEntry;

                RegexAlarm ra = RegexAlarm.fromJson(alarmEntry);
                if (ra != null) {
                    note("adding ", ra);
                    trackedAlarms.put(ra.getId(), ra);
                } else {
                    warn("Failed to create alarm", alarmEntry);
                    return -1;
                }
            } catch (Exception e){
                warn(e.toString() + " adding fromJson failed:" + (alarmEntry == null ? "null" : alarmEntry.toString()),e);
                return -1;
            }
        }
        return numAlarms;
    }

    /**
     * Rebuilds trackedAlarms from the persisted JSON, or from the preferred resource when nothing
     * is persisted. A failure, an empty array, or a size mismatch from duplicate ids triggers a
     * reload from the resource. For example, three entries where two share an id give numAlarms 3
     * but size 2, so the fallback runs. Returns the number of alarms now tracked.
     */
    public int updateTrackedAlarms() {
        // Cleared first so that definitions removed from the JSON do not linger after a reload.
        trackedAlarms.clear();
        JsonReader jsonReader;
        if(persistedAlarmList.get() != null && persistedAlarmList.get().length() > 0) {
            jsonReader = Json.createReader(new StringReader(persistedAlarmList.get()));
        } else {
            jsonReader = Json.createReader(new StringReader(getResourceAsString(preferredAlarmSetResourceName.get())));
        }

        int numAlarms = updateTrackedAlarmsHelper(jsonReader);
        if(numAlarms <= 0 || trackedAlarms.size() != numAlarms){
            warn("Some alarms did not parse and/or could not be added, so loading default");
            trackedAlarms.clear();
            numAlarms = updateTrackedAlarmsHelper(Json.createReader(new StringReader(getResourceAsString(preferredAlarmSetResourceName.get()))));
            // If the resource also fails, the failure is logged and also reported through the
            // vehicle alarm reporter.
            if(numAlarms <= 0){
                String alarmString = "Failed to load alarms to track from default";
                severe(alarmString);
                gar.reportAlarm(alarmString);
            }
        }
        return trackedAlarms.size();
    }

    /**
     * Resets both the resource choice and the persisted list, discarding any edited definitions,
     * and then reloads.
     */
    public void loadDefault(){
        preferredAlarmSetResourceName.set(DEFAULT_ALARMS_RESOURCE_NAME);
        persistedAlarmList.set(getResourceAsString(preferredAlarmSetResourceName.get()));
        updateTrackedAlarms();
    }

    public void loadFixedBridgeAlarms(){
        preferredAlarmSetResourceName.set(FIXED_BRIDGE_ALARMS_RESOURCE_NAME);
        persistedAlarmList.set(getResourceAsString(preferredAlarmSetResourceName.get()));
        updateTrackedAlarms();
    }

    @Override
    public ServiceState start() {

        int count = updateTrackedAlarms();
        inform("Tracking", count, "alarms");
        // The listener is added only after loading, so no entry is matched against a partly filled
        // map.
        log.addListener(logEntryListener);

        // Listeners to adjust characteristics of the alarm digest
        digestPeriod.addListener(digestPeriodChangeListener);
        // Digest scheduling is driven by these listeners and by startDigestReporting; start itself
        // schedules no task.
        reportAlarmDigest.addListener(reportAlarmDigestChangeListener);
        
        // Reports Unhappy when no alarm definition could be loaded.
        return getNumTrackedAlarms() > 0 ? ServiceState.Happy : ServiceState.Unhappy;
    }

    @Override
    public void close() {
        try {
            // The exit state follows the state at close time, so an unhappy service exits unhappy.
            setState(ServiceState.Happy == getState() ? ServiceState.ExitedHappy : ServiceState.ExitedUnhappy);
            // The digest task is cancelled first so it does not run against the maps cleared
            // below.
            stopDigestReporting();
            // The null checks let close proceed even when these fields were never set.
            if (null != log) {
                log.removeListener(logEntryListener);
            }
            if (null != digestPeriod){
                digestPeriod.removeListener(digestPeriodChangeListener);
            }
            if (null != reportAlarmDigest){
                reportAlarmDigest.removeListener(reportAlarmDigestChangeListener);
            }
            observedAlarms.clear();
            trackedAlarms.clear();
            synchronized (alarmLogLock) {
                if (null != alarmLog) {
                    alarmLog.close();
                }
            }
        } catch (Exception e) {
            warn(e.toString(), e);
        } finally {
            // super.close runs even if a step above throws.
            super.close();
        }
    }


    /**
     * Any period change cancels the task and, while digests are enabled, restarts it after one
     * minute so the new rate applies.
     */
    private void digestPeriodListener(ObservableObject<TimeInterval> observable, TimeInterval oldValue, TimeInterval newValue){
        stopDigestReporting();
        if(reportAlarmDigest.isTrue()){
            startDigestReporting(1);
        }
    }

    /**
     * When the previous value was already true the delay is 16 minutes, otherwise 1 minute; a
     * false value cancels the task.
     */
    private void reportAlarmDigestListener(ObservableObject<Boolean> observable, Boolean wasEnabled, Boolean isEnabled){
        if(isEnabled){
            startDigestReporting(wasEnabled ? 16 : 1);  //If re-enabled, wait longer
        } else {
            stopDigestReporting();
        }
    }

    /**
     * Matching runs on the executor, so the thread publishing the log entry does not wait for
     * regex evaluation.
     */
    private void newLogEntry(LogEntry logEntry) {
        schedular.execute(() -> handleLogEntry(logEntry));
    }

    /**
     * Returns true only when a tracked alarm matched. Every Throwable is caught and logged, so a
     * bad entry or pattern ends only this one task on the executor.
     */
    protected boolean handleLogEntry(LogEntry logEntry) {
        try{
            // avoid re-alerting due to log lines from ourselves and other ignored services
            String tag = logEntry.getTag();
            if (!StringUtilities.isEmpty(tag)) {
                if (serviceTagsToIgnore.containsElement(tag)) {
                    return false;
                }
            }

            Object entryMessage = logEntry.getMessage();
            // Renders the entry's message objects into one string before filtering.
            String lineOfInterest = Util.msgsToString(true, entryMessage);
            // Empty lines, and lines failing the PREFILTER_STRING check, return false before any
            // pattern is tried.
            if((StringUtilities.isEmpty(lineOfInterest)) || !Zalg.contains(lineOfInterest, PREFILTER_STRING)){
                return false;
            }
            return handleLogString(lineOfInterest);
        } catch(IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            warn(ExceptionUtils.toString(e), e);
            return false;
        } catch(Throwable e) {
            warn(ExceptionUtils.toString(e), e);
            return false;
        }
    }

    /**
     * Tries tracked alarms in id order and stops at the first whose find returns a result, so at
     * most one alarm is recorded per line. The timestamp is taken once, before the loop, and used
     * for a repeat observation.
     */
    protected boolean handleLogString(String logLine) {
        long nanoTime = time.nanoTime();
        for(RegexAlarm ra : trackedAlarms.values()){
            ParsedLogAlarm parsed  = ra.find(logLine);
            if (parsed != null) {
                note("found alarm:",parsed.getId());

                // Resolve the device tag of the parsed alarm through the device manager
                if(parsed instanceof ParsedAmpsAlarm){
                    ((ParsedAmpsAlarm)parsed).updateDeviceTag(dm);
                }

                // Add this error to observed
                ParsedLogAlarm observed = observedAlarms.compute(parsed.getId(), (k,current)-> {
                  // compute is atomic per key, so concurrent matches of one alarm on executor
                  // threads each add exactly one observation. On the first match, the parsed
                  // object itself becomes the stored entry.
                  if(null != current){
                      // Add new observation which increments count and sets the delta t from last
                      current.addNewObservation(nanoTime);
                      return current;
                  }
                  // first time observing this alarm, add it to the map
                  return parsed;
                });

                // The separate log is created on first use under alarmLogLock so only one instance
                // is made. It records the accumulated observed entry, not just this match.
                if(logAlarmDetails.isTrue()){
                    synchronized (alarmLogLock) {
                        if(null == alarmLog){
                           alarmLog = new Log(this, "regexAlarmLog");
                        }
                    }
                    alarmLog.warn(observed);
                }

                if(isVerbose()){note("observed",getTotalObservedErrors(),"total alarms");}

                // Script to be run whenever this alarm is hit
                String command = ra.getAction();
                // Scripts run only when actions are allowed and the command is non-blank. An
                // IOException is logged here, and any other exception reaches handleLogEntry's
                // catch; either way the observation is already recorded.
                if(allowAlarmActions.isTrue() && !StringUtilities.isBlank(command)){
                    try {
                        warn("executing log alarm action:", command);
                        ss.evalThrowing(command);
                    } catch (IOException ioe){
                        warn("failure executing log alarm action", ioe);
                    }
                }
                return true;
            }
        }

        // Logged for each line that passed the prefilter but matched no pattern.
        note("no alarm found in string:", logLine);
        return false;
    }

    @UsedByPilots(label = "Get Simple List Observed Alarm", paramLabels = "list with each observed alarm, including count")
    public String getObservedAlarmSimple() {
        // Unordered, since the values come straight from the hash map.
        return observedAlarms.values().stream().map(ParsedLogAlarm::toSimpleString).collect(Collectors.joining("; "));
    }

    @UsedByPilots(label = "List Observed Alarms by Priority", paramLabels = "list for the specified alarm priority")
    public String listObservedAlarmsByPriorityCommand(String priority){
        priority = priority.toUpperCase();
        if(!AlarmPriority.isValidPriority(priority)){
            return "Invalid priority:" + priority;
        }
        return listObservedAlarmsByPriority(AlarmPriority.getPriorityVal(priority));
    }

    /**
     * An invalid value gets a message naming the first and last priority constants as the allowed
     * range. A valid value filters the sorted list by ordinal.
     */
    public String listObservedAlarmsByPriority(int priority){
        StringBuilder sb = new StringBuilder();
        if(!AlarmPriority.isValidPriority(priority)){
            AlarmPriority[] pVals = AlarmPriority.values();
            sb.append("Invalid priority:").append(priority);
            sb.append(", allowable values=");
            sb.append(pVals[0]);
            sb.append("-");
            sb.append(pVals[pVals.length-1]);
            return sb.toString();
        }

        return getSortedObservedAlarms().stream().filter( pla -> pla.getPriority().ordinal() == priority).map(ParsedLogAlarm::toSimpleString).collect(Collectors.joining("; "));
    }

    /**
     * Orders by the priority's enum order, then by larger last-observation delta first, then by
     * id, so that ties still have a fixed order.
     */
    private static final Comparator<ParsedLogAlarm> byPriorityAndTime = Comparator.comparing(ParsedLogAlarm::getPriority)
            .thenComparing(Comparator.comparingLong(ParsedLogAlarm::getLastObservationDeltaNanos).reversed())
            .thenComparing(ParsedLogAlarm::getId);

    /**
     * Returns a new list, so callers can iterate it while observations keep arriving.
     */
    public List<ParsedLogAlarm> getSortedObservedAlarms(){
       return observedAlarms.values().stream().sorted(byPriorityAndTime).collect(Collectors.toList());
    }

    @UsedByPilots(label = "List All Alarm Priority Counts", paramLabels = "Return a count for alarm of each priority type")
    public String getObservedPriorityCountCommand(){
        long[] priorityCount = getObservedPriorityCount();
        return getObservedPriorityCountString(priorityCount);
    }

    public String getObservedPriorityCountString(long[] priorityCount){
        // Slot p of the array is labelled with the name of the priority whose ordinal is p, so the
        // array must have one slot per priority.
        return IntStream.range(0,priorityCount.length).mapToObj( p -> AlarmPriority.get(p).name() + "=" + priorityCount[p]).collect(Collectors.joining(","));
    }

    public long[] getObservedPriorityCount(){
        return getObservedPriorityCount(observedAlarms.values());
    }


    /**
     * Adds each alarm's total occurrences into the slot for its priority's ordinal. For example,
     * two HIGH alarms seen 3 and 4 times give 7 in the HIGH slot.
     */
    public long[] getObservedPriorityCount(Collection<ParsedLogAlarm> values){
        long[] priorityCount = new long[AlarmPriority.values().length];
        for(ParsedLogAlarm pla : values){
            int index = pla.getPriority().ordinal();
            priorityCount[index] += pla.getTotalOccurances();
        }
        return priorityCount;
    }

    @UsedByPilots(label = "Get All Observed Alarms ID List", tooltip = "Return the list of all observed alarm IDs")
    public String getObservedAlarmIdList() {
        return Arrays.toString(observedAlarms.keySet().toArray());
    }

    @UsedByPilots(label = "Get Observed Alarm Details", paramLabels = "observed alarm ID", tooltip = "Return the details of the observed alarm")
    public String getObservedAlarmDetails(String id) {
        ParsedLogAlarm pla = observedAlarms.get(id);
        if (pla == null) {
            return "id=" + id + " not found";
        } else {
            return pla.toDetailString();
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public ParsedLogAlarm getObservedAlarm(String id) {
        return observedAlarms.get(id);
    }

    @UsedByPilots(label = "Get All Observed Alarms and Details", tooltip = "Return the list of all observed alarms and their details. Note: this can contain a large amount of data.")
    public String getAllObservedAlarmsAndDetails() {
        return getSortedObservedAlarms().stream().map(ParsedLogAlarm::toString).collect(Collectors.joining(";"));
    }

    @UsedByPilots(label = "Set Alarm Digest Period", paramLabels = "TimeInterval, e.g. 2s,3h,4d", expert = true)
    public TimeInterval setDigestPeriod(TimeInterval nv) {
        return digestPeriod.set(nv);
    }

    /**
     * Sets how many individual alarms are listed after each priority's count in a digest. COUNT's
     * limit of 0 makes appendAlarms add nothing for it.
     */
    private static final EnumMap<AlarmPriority, Integer> DIGEST_LIMITS = new EnumMap<AlarmPriority, Integer>(AlarmPriority.class);
    static {
        DIGEST_LIMITS.put(AlarmPriority.CRITICAL, 2);
        DIGEST_LIMITS.put(AlarmPriority.HIGH, 1);
        DIGEST_LIMITS.put(AlarmPriority.MEDIUM, 1);
        DIGEST_LIMITS.put(AlarmPriority.LOW, 1);
        DIGEST_LIMITS.put(AlarmPriority.COUNT, 0);
    }

    /**
     * Walks the four alarm priorities from critical to low. For each, new occurrences are the
     * current total minus the baseline in lastObservedErrors; when that reaches the priority's
     * threshold, "NAME=new/total" and up to DIGEST_LIMITS alarms are appended, and the baseline
     * advances. For example, a CRITICAL total of 3 with baseline 2 and threshold 1 gives
     * "CRITICAL=1/3[...]". Returns false and sets Happy when no priority qualifies.
     */
    protected boolean sendDigestAlarm() {
        // One sorted snapshot feeds both the totals and the listed alarms, so the two agree.
        List<ParsedLogAlarm> currentObservedAlarmsSorted = getSortedObservedAlarms();
        final long[] priorityCountTotals = getObservedPriorityCount(currentObservedAlarmsSorted);

        StringBuilder sb = new StringBuilder();
        String prepend = "";
        for(AlarmPriority priority : Arrays.asList(AlarmPriority.CRITICAL, AlarmPriority.HIGH, AlarmPriority.MEDIUM, AlarmPriority.LOW)){
            long diff = priorityCountTotals[priority.ordinal()] - lastObservedErrors[priority.ordinal()];
            final long threshold;
            switch(priority){

                case CRITICAL: {
                    threshold = criticalPriorityAlarmThreshold.longValue();
                    break;
                }
                case HIGH: {
                    threshold = highPriorityAlarmThreshold.longValue();
                    break;
                }
                case MEDIUM: {
                    threshold = mediumPriorityAlarmThreshold.longValue();
                    break;
                }
                case LOW: {
                    threshold = lowPriorityAlarmThreshold.longValue();
                    break;
                }
                default: {
                    throw new IllegalStateException("Unexpected priority " + priority);
                }
            }

            // Baselines of priorities below threshold stay put, so small increments build up
            // across digests. For example, with a HIGH threshold of 4 and 2 new occurrences per
            // period, HIGH is reported on the second period with a diff of 4.
            if(diff >= threshold){
                note("need to report",priority, diff);

                sb.append(prepend);
                sb.append(priority).append("=").append(diff).append("/").append(priorityCountTotals[priority.ordinal()]);

                // Only alarms of this priority whose last-observation delta is at most one digest
                // period are listed, in the snapshot's sorted order.
                sb = appendAlarms(sb, DIGEST_LIMITS.get(priority).intValue(), priority, currentObservedAlarmsSorted,digestPeriod.get().getMilliseconds());
                if(sb.length() > 0){
                    prepend = ";";
                }
                // bump up the last observed
                lastObservedErrors[priority.ordinal()] = priorityCountTotals[priority.ordinal()];
            }
        }

        // Repeat the above for the observed count
        long diff = priorityCountTotals[AlarmPriority.COUNT.ordinal()] - lastObservedErrors[AlarmPriority.COUNT.ordinal()];
        // No priority reached its threshold, so the stored alert is cleared and the state returns
        // to healthy.
        if(sb.length() == 0){
            note("not sending an alarm");
            setState(ServiceState.Happy);
            alertString = null;
            return false;
        } else if (diff > 0) {
            sb.append(prepend);
            sb.append(AlarmPriority.COUNT).append("=").append(diff).append("/").append(priorityCountTotals[AlarmPriority.COUNT.ordinal()]);
            // bump up the last observed
            lastObservedErrors[AlarmPriority.COUNT.ordinal()] = priorityCountTotals[AlarmPriority.COUNT.ordinal()];
        }

        String alarmString = sb.toString();
        // The state and alertString are set even when sending is disabled, so status still shows
        // what the digest found.
        setState(ServiceState.Unhappy);
        alertString = alarmString;
        if (reportAlarmDigest.isTrue()) {
            gar.reportAlarm(alarmString);
        } else {
            warn("alarm reporting disabled!", alarmString);
        }
        note("found:", alarmString);
        return true;
    }

    /**
     * Appends "[a;b]" built from toAlarmString for up to alarmLimit alarms of the given priority
     * whose delta is within periodLimitMillis, in the collection's order. If none qualify, "[]" is
     * still appended. A 5-minute period, for example, allows deltas up to 300,000,000,000 ns.
     */
    protected StringBuilder appendAlarms(StringBuilder sb, final int alarmLimit, final AlarmPriority alarmPriority, final Collection<ParsedLogAlarm> alarms, final long periodLimitMillis){
        if(alarmLimit <= 0){
            return sb;
        }

        sb.append(alarms.stream().filter(pla -> pla.getPriority() == alarmPriority).filter( pla -> pla.getLastObservationDeltaNanos() <= MILLISECONDS.toNanos(periodLimitMillis)).limit(alarmLimit).map(ParsedLogAlarm::toAlarmString).collect(Collectors.joining(";","[","]")));
        return sb;
    }

    /**
     * Catching here matters because scheduleAtFixedRate suppresses all later runs once one run
     * throws.
     */
    private void performDigest() {
        try {
            note("digest runnable");
            if (sendDigestAlarm()) {
                warn("sent alarm");
            }
        } catch (Exception e) {
            warn("digestRunnable:" + e, e);
        }
    }

    @UsedByPilots(label = "Start Digest Reporting", tooltip="Start the plugin alarm reporting thread", expert=true)
    public synchronized boolean startDigestReporting(int delayMinutes) {
        if (reportAlarmDigest.isFalse()) {
            return false;
        }
        if (delayMinutes < 0) {
            return false;
        }
        final long delayMillis = MINUTES.toMillis(delayMinutes);
        Future<?> f = this.digestFuture;
        if ((f != null) && !f.isDone() || (digestFuture != f)) {
            return false;
        }
        inform("starting digest reporting with delay=" + ISO8601Date.toPeriodString(delayMillis) + ", rate=" + digestPeriod.get());
        //noinspection MagicConstant
        this.digestFuture = schedular.scheduleAtFixedRate(this::performDigest, delayMillis, digestPeriod.get().getMilliseconds(), MILLISECONDS);
        return true;
    }

    @UsedByPilots(label = "Stop Digest Reporting", tooltip = "Stop this plugin from sending any alarms to shore", expert=true)
    public synchronized boolean stopDigestReporting() {
        Future<?> f = digestFuture;
        if (f != null) {
            inform ("cancelling digest reporting");
            f.cancel(false);
            digestFuture = null;
            return true;
        }
        return false;
    }

    @UsedByPilots(label = "Status")
    public String getInfoString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("totalErrors=").append(getTotalObservedErrors());
        sb.append(", observedByPriority=").append(getObservedPriorityCountCommand());
        sb.append(", numTrackedAlarms=").append(getNumTrackedAlarms());
        return sb.toString();
    }

    public int getNumTrackedAlarms(){
        return trackedAlarms.size();
    }

    public String getAlertString() {
        return alertString;
    }

    /**
     * Sums occurrences over all observed alarms except those of COUNT priority, which appear only
     * in the per-priority counts.
     */
    public long getTotalObservedErrors(){
        long sum = 0;
        for(ParsedLogAlarm pla : observedAlarms.values()){
            if(pla.getPriority() != AlarmPriority.COUNT){
                sum += pla.getTotalOccurances();
            }
        }
        return sum;
    }

    @Override
    public Map<String, Object> getStatusRecord() {
        final Map<String, Object> map = super.getStatusRecord();
        map.put("totalErrors", getTotalObservedErrors());
        map.put("observedByPriority", getObservedPriorityCount());
        map.put("numTrackedAlarms", trackedAlarms.size());

        map.put("allowAlarmActions", allowAlarmActions.get());
        map.put("reportAlarmDigest", reportAlarmDigest.get());
        map.put("logAlarmDetails", logAlarmDetails.get());
        map.put("digestPeriod", digestPeriod.get());
        map.put("lowPriorityAlarmThreshold", lowPriorityAlarmThreshold.get());
        map.put("mediumPriorityAlarmThreshold", mediumPriorityAlarmThreshold.get());
        map.put("highPriorityAlarmThreshold", highPriorityAlarmThreshold.get());
        map.put("criticalPriorityAlarmThreshold", criticalPriorityAlarmThreshold.get());

        if (!StringUtilities.isBlank(alertString))
            map.put("alertString", alertString);

        map.put("observedAlarms", getAllObservedAlarmsAndDetails());
        
        return map;
    }

    protected boolean includeInfoInStatusRecord() {
        return false;
    }
    
}
