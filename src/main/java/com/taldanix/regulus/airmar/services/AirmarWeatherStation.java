/*
 * Collects timestamped weather-station readings (temperature, pressure, humidity, wind speed and
 * direction, heading, pitch, roll) into bounded timelines and answers average, deviation, maximum
 * and gust queries over recent windows. Each setter stores the latest value and, for a usable
 * sample, trims entries older than maxSampleAge before inserting, while an unusable sample only
 * bumps a per-measurement counter that getStatusRecord reports. Wind speed samples also pass an
 * optional pitch/roll filter, feed a rolling gust average and drive an interval-aligned report
 * notification. Settings live in observables that init swaps for the service's registered ones,
 * and start then attaches the listeners that react to their changes, so init must run before
 * start.
 */
package com.taldanix.regulus.airmar.services;

import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.datarep.FloatValue;
import com.taldanix.regulus.airmar.data.AirmarWeatherConsts;
import com.taldanix.regulus.airmar.data.FloatTimelineExt;
import com.taldanix.regulus.airmar.data.MyAngleTimeline;
import com.taldanix.regulus.airmar.data.MyAngleValue;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.SingletonService;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.regulus.services.WGService;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.TimeInterval;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Weather station output from a WeatherStation
 */
@WGService(startAfter = DeviceManager.class)
public class AirmarWeatherStation extends SingletonService {
    /**
     * Raw wind speed samples kept for up to maxSampleAge; their capacity is set by
     * updateTimelineMax.
     */
    private final FloatTimelineExt windSpeedSamples = new FloatTimelineExt();
    /**
     * Averages of completed gust windows, one per window, produced by computeRunAvg; getGust picks
     * the largest within a range.
     */
    private final FloatTimelineExt runningAverageSamples = new FloatTimelineExt();
    /**
     * Working window of the most recent wind speeds spanning gustWindow; updateTimelineMax does
     * not size it, and computeRunAvg keeps it short with deleteBefore and deleteOldestN.
     */
    private final FloatTimelineExt runningAverage = new FloatTimelineExt();
    private final FloatTimelineExt temperatureSamples = new FloatTimelineExt();
    private final FloatTimelineExt pressureSamples = new FloatTimelineExt();
    private final FloatTimelineExt humditySamples = new FloatTimelineExt();
    private final MyAngleTimeline windDirectionSamples = new MyAngleTimeline();
    private final MyAngleTimeline headingSamples = new MyAngleTimeline();
    private final FloatTimelineExt pitchSamples = new FloatTimelineExt();
    private final FloatTimelineExt rollSamples = new FloatTimelineExt();

    // Latest samples, NaN until a value is received
    private float temperature = Float.NaN;
    private float pressure = Float.NaN;
    private float humdity = Float.NaN;
    private float windSpeed = Float.NaN;
    private float windDirection = Float.NaN;
    /**
     * Pitch and roll hold both the value and the timestamp of the latest reading, NaN included,
     * because setWindSpeed matches the roll timestamp against each wind sample.
     */
    private final FloatValue pitch = new FloatValue(0, Float.NaN);
    private final FloatValue roll = new FloatValue(0, Float.NaN);

    /**
     * Number of wind speed samples in the last averaging range, stamped with that range's end by
     * averageWindSpeed so getWindSpeedSampleCnt can tell whether it belongs to the asked time.
     */
    private final FloatValue windSpeedSampleCnt = new FloatValue(0, Float.NaN);
    /**
     * Reassigned to whatever maxValueSlot returns on each non-empty getGust call; on an empty
     * timeline the current object is updated in place.
     */
    private FloatValue gust = new FloatValue(0, Float.NaN);

    private Log log;

    @Dependency private TimeService ts;
    /**
     * Longest age in ms a sample is kept; set once in init from the maxage parameter in minutes,
     * at least 1.
     */
    private long maxSampleAge;

    // diagnostic counters
    private long windSampleDelta = 0;
    private int gustSampleCnt = 0;
    /**
     * Wind samples that make up one full gust window, e.g. a 5 s window at 1 Hz needs 5;
     * computeRunAvg only averages when the window holds exactly this many.
     */
    private int windSamplePerGust;

    /**
     * Wind samples accepted while filtering was on but with no roll reading carrying the same
     * timestamp; published and zeroed at each report.
     */
    private int mismatchCnt = 0;

    /**
     * Observable so other components can follow heading changes through subscribeToHeading.
     */
    private final ObservableObject<Float> heading = new ObservableObject<>(Float.NaN);

    /**
     * These defaults are handed to getObservable in init, and the observables it returns replace
     * the fields.
     */
    private ObservableObject<Boolean> logEnabled = new ObservableObject<>(true);
    private ObservableObject<Boolean> logRaw = new ObservableObject<>(false);
    private ObservableObject<Boolean> logLegacy = new ObservableObject<>(false);
    private ObservableObject<Boolean> filterData = new ObservableObject<>(false);
    private ObservableObject<TimeInterval> gustWindow = new ObservableObject<>(new TimeInterval("5s"));
    private ObservableObject<Integer> windSampleFreq = new ObservableObject<>(1);
    private ObservableObject<Float> rollThreshold = new ObservableObject<>(50f);
    private ObservableObject<Float> pitchThreshold = new ObservableObject<>(50f);


    // Data error counters
    private AtomicInteger tempNaNCount = new AtomicInteger(0);
    private AtomicInteger pressNaNCount = new AtomicInteger(0);
    private AtomicInteger windNaNCount = new AtomicInteger(0);
    private AtomicInteger windDirNaNCount = new AtomicInteger(0);
    private AtomicInteger humidNaNCount = new AtomicInteger(0);
    private AtomicInteger headNaNCount = new AtomicInteger(0);
    private AtomicInteger pitchNaNCount = new AtomicInteger(0);
    private AtomicInteger rollNaNCount = new AtomicInteger(0);
    /**
     * Counts wind samples whose gap from the previous accepted one is off the expected period by
     * more than 200 ms.
     */
    private AtomicInteger interSampleLagCount = new AtomicInteger(0);

    // Notify time management and notification
    private volatile long reportTime = 0;
    /**
     * Zero until the first accepted wind sample, so that sample skips the lag check; samples
     * rejected by the filter do not update it.
     */
    private long lastSampleTime = 0;

    /**
     * Set to the boundary time each time handleNotification closes a report interval; listeners
     * use it as the report trigger.
     */
    private final ObservableObject<Long> reportNotify = new ObservableObject<>(0L);
    public ObservableObject<Long> reportNotify() {
        return reportNotify;
    }

    /**
     * Set to the interval's mismatch count just before reportNotify fires, so listeners of both
     * see the same interval.
     */
    private final ObservableObject<Integer> mismatchNotify = new ObservableObject<>(0);
    public ObservableObject<Integer> mismatchNotify() { return this.mismatchNotify; }

    /**
     * Length of one report period; it also sets timeline capacity through updateTimelineMax.
     */
    private ObservableObject<TimeInterval> notifyInterval = new ObservableObject<>(new TimeInterval("10m"));
    public TimeInterval getNotifyInterval() {
        return notifyInterval.get();
    }

    public void setNotifyInterval(TimeInterval t) { notifyInterval.set(t); }

    /**
     * Resizes the timelines for the new period; with reportTime at zero the next
     * handleNotification call treats the schedule as new and normally only sets the following
     * boundary.
     */
    ObservableObject.Listener<TimeInterval> notifyListener = new ObservableObject.Listener<>() {
        @Override
        public void observableChanged(ObservableObject<TimeInterval> source, TimeInterval oldValue, TimeInterval newValue) {
            updateTimelineMax();
            // next report time is recomputed from the new interval
            reportTime = 0;
        }
    };

    @UsedByPilots(label = "Factory Defaults", tooltip = "Reset all user configurables to factory defaults", expert=true)
    public void resetDefaults(boolean on) {
        // Acts only when passed true; rawPressure and logToSystem are not among the cleared
        // settings.
        if (on) {
            this.logEnabled.clear();
            this.logRaw.clear();
            this.logLegacy.clear();
            this.filterData.clear();
            this.gustWindow.clear();
            this.windSampleFreq.clear();
            this.rollThreshold.clear();
            this.pitchThreshold.clear();
            this.notifyInterval.clear();
        }
    }

    @UsedByPilots(label = "Log", tooltip="To log or not to log")
    public void setLog(boolean on) {
        logEnabled.set(on);
    }

    public Log getServiceLog() { return log; }

    @UsedByPilots(label="Log 1Hz Weather Station Data",
            paramLabels = "Toggle raw data, Toggle legacy format",
            tooltip="Enable/disable logging 1Hz weather station data on the VMC. Will also enable debug log if not on. Legacy formatted log will" +
                    "only contain WIMDA data in CSV format.")
    public void setLogRaw(boolean on, boolean isLegacy) {
        logRaw.set(on);
        logLegacy.set(isLegacy);
        // Turning raw logging on also forces the service log on, whose listener creates the log
        // once start has attached it.
        if(on && !logEnabled.get())
            logEnabled.set(true);
    }

    public boolean getLogRaw() {
        return logRaw.get();
    }

    public boolean getLogLegacy() {
        return logLegacy.get();
    }

    // close the log when the legacy format changes so it is recreated on next use
    ObservableObject.Listener<Boolean> logLegacyListener = new ObservableObject.Listener<>() {
        @Override
        public void observableChanged(ObservableObject<Boolean> source, Boolean oldValue, Boolean newValue) {
            // Only a real change closes the log; undeploying and dropping it makes createLog build
            // a fresh one, which writes the legacy header when raw and legacy are both set.
            if(!newValue.equals(oldValue)) {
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

    /**
     * Creates the log when logging is switched on and closes it when switched off; unlike the
     * legacy listener it does not undeploy the log.
     */
    ObservableObject.Listener<Boolean> logListener = new ObservableObject.Listener<>() {
        @Override
        public void observableChanged(ObservableObject<Boolean> source, Boolean oldValue, Boolean newValue) {
            synchronized (logLock) {
                if (newValue) {
                    createLog();
                } else if(log != null) {
                    log.close();
                    log = null;
                }
            }

        }
    };

    /**
     * Guards each use of the log field from the listeners, the log methods and undeploy.
     */
    private final Object logLock = new Object();

    /**
     * Callers hold logLock; it does nothing while a log exists, so the legacy header row is
     * written once per log instance.
     */
    private void createLog() {
        if(log == null) {
            log = new Log(this, getTag());
            log.setCSVstyle(true);
            // legacy CSV headers
            if(logRaw.get() && logLegacy.get()) {
                log.log("weatherStation", "pressure", "temperature", "humidity", "windDirection", "windSpeed");
            }
        }
     }

    private ObservableObject<Boolean> logToSystem = new ObservableObject<>(true);
    public void setLogToSystem(boolean b) { logToSystem.set(b); }

    public void log(Log.Level level, String src, String msg) {
        // Warning and Severe messages are also raised through warn/severe when logToSystem is on;
        // other levels only reach the service log.
        if(logToSystem.isTrue()) {
            if(level == Log.Level.Warning)
                warn(src + ":" + msg);
            if (level == Log.Level.Severe)
                severe(src + ":" + msg);
        }

        // The service log gets text messages only when enabled and not in legacy format.
        if(logEnabled.isTrue() && !logLegacy.get()) {
            synchronized(logLock) {
                createLog();
                log.log(level, src, msg);
            }
        }
    }

    public void log(Log.Level level, String src, Float[] msg) {
        // The array form does not check logLegacy, so it writes even in legacy mode.
        if(logEnabled.isTrue()) {
            synchronized(logLock) {
                createLog();
                log.log(level, src, (Object[]) msg);
            }
        }
    }

    @UsedByPilots(
            label="Use Filter on Data",
            paramLabels = "false=filter disabled, true=filter enabled",
            tooltip="Enable/disable filtering of data to exclude data samples", expert=true)
    public void setFilterData(boolean on) {
        filterData.set(on);
        // Current thresholds are logged with the flag so the log records the filter settings in
        // effect.
        log(Log.Level.Warning, "setFilterData", String.format("filter,%s,rangeRoll,%3.1f,rangePitch,%3.1f",
                Boolean.toString(on), rollThreshold.get(), pitchThreshold.get()));
    }
    public boolean getFilterData() { return filterData.get(); }

    @UsedByPilots(label="Roll Threshold", paramLabels = "degree", tooltip="+/- filter out data beyond roll threshold", expert = true)
    public void setRollThreshold(float f) {
        rollThreshold.set(f);
        log(Log.Level.Warning, "setRollThreshold", String.format("filter,%s,rangeRoll,%3.1f,rangePitch,%3.1f",
                Boolean.toString(filterData.get()), rollThreshold.get(), pitchThreshold.get()));
    }
    public float getRollThreshold() { return rollThreshold.get(); }


    @UsedByPilots(label="Pitch Threshold", paramLabels = "degree", tooltip="+/- filter out data beyond pitch threshold", expert = true)
    public void setPitchThreshold(float f) {
        pitchThreshold.set(f);
        log(Log.Level.Warning, "setPitchThreshold", String.format("filter,%s,rangeRoll,%3.1f,rangePitch,%3.1f",
                Boolean.toString(filterData.get()), rollThreshold.get(), pitchThreshold.get()));
    }
    public float getPitchThreshold() { return pitchThreshold.get(); }

    @UsedByPilots(
            label="Set Gust Averaging Window",
            expert = true,
            paramLabels = "seconds",
            tooltip="Sets the length of the rolling window for gust computation, will also clear existing data if different.")
    public void setGustWindow(String interval) {
        // The argument is a count of seconds as text; "s" is appended before parsing, e.g. "10"
        // becomes a 10 s interval.
        TimeInterval newInterval = new TimeInterval(interval + "s");
        gustWindow.set(newInterval);
        log(Log.Level.Warning, "setGustWindow", interval + "s");
    }
    public long getGustInterval() { return gustWindow.get().getMilliseconds(); }

    // If gustWindow changes after startup then we need new averages
    ObservableObject.Listener<TimeInterval> gustWindowListener = new ObservableObject.Listener<>() {
        @Override
        public void observableChanged(ObservableObject<TimeInterval> source, TimeInterval oldValue, TimeInterval newValue) {
            // Compares milliseconds, so setting an equal interval again keeps the existing gust
            // averages.
            if(newValue.getMilliseconds() != oldValue.getMilliseconds()) {
                log(Log.Level.Warning, "gustHandler", "resetting gust data because new interval defined");
                resetGstRunAvg();
            }
        }
    };

    /**
     * Set the wind sampling frequency
     * @param h desired sampling frequency
     */
    public void setWindSampleFreq(int h) {
        // Zero or negative frequencies are logged and ignored, which keeps the divisions by
        // frequency in setWindSpeed off zero.
        if(h > 0) {
            windSampleFreq.set(h);
            log(Log.Level.Warning, "setWindSampleFreq", String.valueOf(h));
        } else {
            log(Log.Level.Warning, "setWindSampleFreq", "Invalid freq used " + h);
        }
    }
    public float getWindSampleFreq() { return windSampleFreq.get(); }

    ObservableObject.Listener<Integer> windSampleFreqListener = new ObservableObject.Listener<>() {
        @Override
        public void observableChanged(ObservableObject<Integer> source, Integer oldValue, Integer newValue) {
            // A new frequency changes both the samples per report period and the samples per gust
            // window.
            if(newValue.intValue() != oldValue.intValue()) {
                updateTimelineMax();
                resetGstRunAvg();
            }
        }
    };

    // recompute maximum number of samples per wind speed/dir timeline
    private void updateTimelineMax() {
        // Seconds are truncated before multiplying, e.g. 10 minutes at 1 Hz gives 600 samples per
        // period.
        long samplesPerPeriod = notifyInterval.get().getMilliseconds() / 1000 * windSampleFreq.get();
        // Capacity is one and a half periods, e.g. 600 becomes 900, leaving room beyond a single
        // report period.
        int size = (int) (3 * samplesPerPeriod/2);
        windSpeedSamples.setMaxSamples(size);
        temperatureSamples.setMaxSamples(size);
        pressureSamples.setMaxSamples(size);
        humditySamples.setMaxSamples(size);
        windDirectionSamples.setMaxSamples(size);
        headingSamples.setMaxSamples(size);
        pitchSamples.setMaxSamples(size);
        rollSamples.setMaxSamples(size);
        runningAverageSamples.setMaxSamples(size);
        log(Log.Level.Warning, "updateTimelineMax", String.format("seconds %d, frequency %d, spp %d, samples %d",
                notifyInterval.get().getMilliseconds()/1000, windSampleFreq.get(), samplesPerPeriod, size)
        );
    }

    // recompute maximum number of samples per moving average (gust)
    private void resetGstRunAvg() {
        // Past gust averages are dropped; the working window runningAverage is left as it is.
        runningAverageSamples.clear();
        // intValue is treated as milliseconds here, e.g. a 5 s window at 2 Hz gives 5000 / 1000 *
        // 2 = 10 samples; a window under 1000 ms gives 0.
        windSamplePerGust = gustWindow.get().intValue() / 1000 * windSampleFreq.get();
        log(Log.Level.Informative, "resetGstRunAvg", String.format("samples,%d,gustWindow,%ds,windSamplesPerGustPeriod,%d",
                windSampleFreq.get(), gustWindow.get().intValue()/1000, windSamplePerGust));
    }

    public int getWindSpeedSampleCnt(long now) {
        // Valid only right after averageWindSpeed was called with the same now; otherwise a
        // warning is logged and 0 returned.
        if(windSpeedSampleCnt.getTime() != now)
            log(Log.Level.Warning, "getWindSpeedSampleCnt", "no sample count for average period ending at " + now);
        return windSpeedSampleCnt.getTime() == now ? (int) windSpeedSampleCnt.getValue() : 0;
    }

    /**
     * Receive a timestamped temperature sample
     * @param t temperature
     * @param now time of sample
     */
    public void setTemperature(float t, long now) {
        // The latest value is kept even when NaN, so getTemperature shows NaN after a bad reading
        // while the timeline keeps only valid ones.
        temperature = t;
        if(!Float.isNaN(t)) {
            // Trimming before insert bounds the timeline to samples within maxSampleAge of the
            // newest one.
            temperatureSamples.deleteBefore(now - maxSampleAge);
            temperatureSamples.insert(now, t);
        } else {
            tempNaNCount.incrementAndGet();
        }
    }

    public double getTemperature() { return temperature; }

    /**
     * The window reaches back from now by at least 1 minute and at most maxSampleAge, e.g. 90
     * minutes with a 60 minute max age averages the last 3,600,000 ms.
     */
    public float averageTemperature(int minutes, long now) {
        if(minutes < 1) minutes = 1;

        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge) {
            deltaT = maxSampleAge;
        }
        return temperatureSamples.pointAverage(now - deltaT, now);
    }

    /**
     * Here it only picks the R or A marker in getInfoString; useRawPressure returns the result of
     * set.
     */
    private ObservableObject<Boolean> rawPressure = new ObservableObject<>(true);
    public boolean useRawPressure(boolean b) { return rawPressure.set(b); }
    public boolean isRawPressure() { return rawPressure.isTrue(); }

    /**
     * Pressure is assumed to be in bar with decimal fraction.
     * @param p Pressure sample
     * @param now time of sample
     */
    public void setPressure(float p, long now) {
        pressure = p;
        if(!Float.isNaN(p)) {
            pressureSamples.deleteBefore(now - maxSampleAge);
            pressureSamples.insert(now, p);
        } else {
            pressNaNCount.incrementAndGet();
        }
    }
     public double getPressure() { return pressure; }

    /**
     * Same windowing as averageTemperature, over pressure samples in bar.
     */
    public float averagePressure(int minutes, long now) {
        if(minutes < 1) minutes = 1;

        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge) {
            deltaT = maxSampleAge;
        }
        return pressureSamples.pointAverage(now - deltaT, now);
    }

    /**
     * Used to set the humidity sample in % of 100
     * @param h %humidity relative
     * @param now time of sample
     */
    public void setHumidity(float h, long now) {
        humdity = h;
        if(!Float.isNaN(h)) {
            humditySamples.deleteBefore(now - maxSampleAge);
            humditySamples.insert(now, h);
        } else {
            humidNaNCount.incrementAndGet();
        }
    }
    public double getHumidity() { return humdity; }

    /**
     * Same windowing as averageTemperature, over humidity samples.
     */
    public float averageHumidity(int minutes, long now) {
        if(minutes < 1) minutes = 1;

        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge) {
            deltaT = maxSampleAge;
        }
        return humditySamples.pointAverage(now - deltaT, now);
    }

    /**
     * Set the wind speed
     * @param s wind speed
     * @param now time of sample
     */
    public void setWindSpeed(float s, long now) {
        windSpeed = s;
        if(!Float.isNaN(s)) {
            // The filter flag is read once so the filtering decision and the logged filterOn value
            // agree.
            boolean filter = filterData.isTrue();
            FloatValue r = roll;
            FloatValue p = pitch;

            // Pressure is multiplied by 1000 to log millibars from bar; match records whether the
            // roll reading has this sample's timestamp.
            String info = String.format("%d,temp,%3.1f,press,%3.1f,spd,%3.2f,wdir,%3.2f,roll,%3.1f,rollTime,%d,pitch,%3.1f,pitchTime,%d,heading,%3.1f,match,%s,filterOn,%s",
                    now, temperature, pressure * 1000, s, windDirection, r.getValue(), r.getTime(), p.getValue(),
                    p.getTime(), heading.get(), Boolean.toString(now == r.getTime()), filter);

            // discard sample if pitch or roll exceeds threshold
            if (filter && now == r.getTime() && (Math.abs(r.getValue()) > rollThreshold.get() ||
                    Math.abs(p.getValue()) > pitchThreshold.get())) {
                // A rejected sample still counts toward report timing but is not stored, not added
                // to the gust window and does not update lastSampleTime; only the roll timestamp
                // must equal now, while the pitch value is used whatever its timestamp.
                log(Log.Level.Warning, "setWindSpeed.filter", info);
                handleNotification(now);
                return;
            }

            windSpeedSamples.deleteBefore(now - maxSampleAge);
            windSpeedSamples.insert(now, s);
            // Each accepted sample extends the gust window and may complete a new gust average.
            computeRunAvg(now, s);
            handleNotification(now);

            // sample could not be checked against a roll value with the same timestamp
            if (filter && now != r.getTime()) {
                // A sample with a stale roll reading is kept, not rejected; only the mismatch is
                // counted and the state raised.
                mismatchCnt++;
                log(Log.Level.Warning, "setWindSpeed.mismatch", String.format("%s,misCnt,%d", info, mismatchCnt));
                // set the state to unhappy to so that someone knows something is up
                setStateAsync(ServiceState.Unhappy);
            }

            if(logRaw.get()) { // capture the raw data coming from the WS
                log(Log.Level.Informative, "setWindSpeed.add",
                        String.format("%s,smplSize,%d,starTime,%d,endTime,%d",
                        info, windSpeedSamples.size(), windSpeedSamples.startTime(), windSpeedSamples.endTime()));
            }

            // keep track of any consistency lost between sample delivery and our clock
            if(lastSampleTime > 0) {
                // At 1 Hz the expected gap is 1000 ms: a gap of 1250 ms is off by 250 and counted,
                // one of 1150 ms is not.
                windSampleDelta = now - lastSampleTime;
                float delta = Math.abs(1.f/windSampleFreq.get() * 1000 - windSampleDelta);
                if(delta > 200)
                    interSampleLagCount.getAndIncrement();
            }

            lastSampleTime = now;

        } else {
            windNaNCount.incrementAndGet();
        }
    }

    // make sure only one thread gets into handleNotification
    private final Object notifyLock = new Object();

    /**
     * Reports only when a sample lands in the interval right after the scheduled boundary, e.g.
     * with 600,000 ms a sample at 1,000,300 sets reportTime to 1,200,000; a later one at 1,200,500
     * truncates to 1,200,000, matches, fires reportNotify with 1,200,000 and schedules 1,800,000.
     * If no sample arrives for a whole interval, t passes reportTime and that report is skipped
     * while rescheduling.
     */
    private void handleNotification(long now) {
        synchronized (notifyLock) {
            // Samples before the scheduled time change nothing.
            if (reportTime < now) {
                long interval = notifyInterval.get().getMilliseconds();
                // truncates the time so it lines up with the notify interval
                long t = (now / interval) * interval;
                if (t == reportTime) {
                    log(Log.Level.Warning, "handleNotification", "reportTime," + String.valueOf(now));
                    mismatchNotify.set(mismatchCnt);
                    // inform interesting parties that something happened
                    reportNotify.set(reportTime);
                    // Zeroed after publishing so each report carries only its own interval's
                    // mismatches.
                    mismatchCnt = 0;
                }

                // schedule the next report time
                reportTime = t + interval;
            }
        }
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    /**
     * Compute average wind speed
     * @param minutes to back from time to compute the average wind speed
     * @param now the base time (right side of the interval)
     * @return average wind speed over the interval
     */
    public float averageWindSpeed(int minutes, long now) {
        if(minutes < 1) minutes = 1;

        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge) {
            deltaT = maxSampleAge;
        }

        // set at wind speed interval end so as not to back fill
        windSpeedSampleCnt.setTime(now);
        // With no samples the count is set to 0; otherwise it is the number stored in the window.
        if (windSpeedSamples.isEmpty()) {
            windSpeedSampleCnt.setValue(0f);
            log(Log.Level.Warning, "averageWindSpeed", "windSpeedSamples is empty!");
        } else {
            windSpeedSampleCnt.setValue(windSpeedSamples.sampleCount(now - deltaT, now));
        }

        return windSpeedSamples.pointAverage(now - deltaT, now);
    }

    public float standardDeviationWindSpeed(int minutes, long now) {
        if(minutes < 1) minutes = 1;

        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge) {
            deltaT = maxSampleAge;
        }

        // averageWindSpeed supplies the mean and, as a side effect, refreshes windSpeedSampleCnt
        // for now.
        return windSpeedSamples.standardDeviation(averageWindSpeed(minutes, now), now - deltaT, now);
    }

    public float maxWindSpeed(int minutes, long now) {
        if(minutes < 1) minutes = 1;
        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge) {
            deltaT = maxSampleAge;
        }
        // Same windowing as averageWindSpeed, without touching the sample count.
        return windSpeedSamples.max(now - deltaT, now);
    }

    /**
     * Set the wind direction; values outside 0-360 are counted as invalid.
     * @param d wind direction in degrees (0-360)
     * @param now time of sample
     */
    public void setWindDirection(float d, long now) {
        windDirection = d;
        // Values below MIN_DEGREE or at or above MAX_DEGREE go to the same counter as NaNs, yet
        // they still become the latest windDirection.
        if(!Float.isNaN(d) && d >= AirmarWeatherConsts.MIN_DEGREE && d < AirmarWeatherConsts.MAX_DEGREE) {
            windDirectionSamples.deleteBefore(now - maxSampleAge);
            windDirectionSamples.insert(now, d);
        } else {
            windDirNaNCount.incrementAndGet();
       }
    }

    public double getWindDirection() {
         return windDirection;
    }

    public float averageWindDirection(int minutes, long now) {
        if(minutes < 1) minutes = 1;
        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge)
            deltaT = maxSampleAge;
        return windDirectionSamples.pointAverage(now - deltaT, now);
     }

    public float standardDeviationWindDirection(int minutes, long now) {
        if(minutes < 1) minutes = 1;
        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge)
            deltaT = maxSampleAge;

        // Unlike the speed, pitch and roll versions, no mean is passed; the angle timeline
        // computes the deviation from its own data.
        return windDirectionSamples.standardDeviation(now - deltaT, now);
    }

    public void setHeading(float h, long now) {
        heading.set(h);
        if(!Float.isNaN(h)) {
            headingSamples.deleteBefore(now - maxSampleAge);
            headingSamples.insert(now, h);
        } else {
            headNaNCount.incrementAndGet();
        }
    }
    public double getHeading() { return heading.get(); }
    public void subscribeToHeading(ObservableObject.Listener<Float> l) {
        heading.addListener(l);
    }

    public float averageHeading(int minutes, long now) {
        if(minutes < 1) minutes = 1;
        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge) {
            deltaT = maxSampleAge;
        }
        return headingSamples.pointAverage(now - deltaT, now);
     }
    /**
     * Explicit range form: neither a minimum length nor the maxSampleAge limit is applied.
     */
    public float averageHeading(long t0, long t1) { return headingSamples.pointAverage(t0, t1); }

    public float standardDeviationHeading(int minutes, long now) {
        if(minutes < 1) minutes = 1;
        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge)
            deltaT = maxSampleAge;
        return headingSamples.standardDeviation(now - deltaT, now);
     }

    public void setPitch(float d, long now) {
        // Value and time are stored before the NaN check so setWindSpeed sees the timestamp of
        // every reading.
        pitch.setValue(d);
        pitch.setTime(now);
        if(!Float.isNaN(d)) {
            pitchSamples.deleteBefore(now - maxSampleAge);
            pitchSamples.insert(now, d);
        } else {
            pitchNaNCount.getAndIncrement();
        }
    }

    public FloatValue getPitch() {
        return pitch;
    }

    public float averagePitch(int minutes, long now) {
        if(minutes < 1) minutes = 1;
        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge) {
            deltaT = maxSampleAge;
        }
        return pitchSamples.pointAverage(now - deltaT, now);
     }

    public float standardDeviationPitch(int minutes, long now) {
        if(minutes < 1) minutes = 1;
        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge)
            deltaT = maxSampleAge;
        // averagePitch is recomputed over the same window and passed in as the mean.
        return pitchSamples.standardDeviation(averagePitch(minutes, now), now - deltaT, now);
     }

    public void setRoll(float d, long now) {
        // Value and time are stored before the NaN check; this timestamp is what setWindSpeed
        // compares with each wind sample.
        roll.setValue(d);
        roll.setTime(now);
        if(!Float.isNaN(d)) {
            rollSamples.deleteBefore(now - maxSampleAge);
            rollSamples.insert(now, d);
        }
        else
            rollNaNCount.incrementAndGet();
     }

    public FloatValue getRoll() {
        return roll;
    }

    public float averageRoll(int minutes, long now) {
        if(minutes < 1) minutes = 1;
        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge) {
            deltaT = maxSampleAge;
        }
        return rollSamples.pointAverage(now - deltaT, now);
     }

    public float standardDeviationRoll(int minutes, long now) {
        if(minutes < 1) minutes = 1;
        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge)
            deltaT = maxSampleAge;
        return rollSamples.standardDeviation(averageRoll(minutes, now), now - deltaT, now);
     }


    /**
     * Compute the rolling window average which is only valid when all samples are in the window
     * and window size does not change.
     * @param t current time
     * @param s current reading
     */
    public void computeRunAvg(long t, float s) {
        // The window starts gustWindow back from t, using its longValue as milliseconds.
        long startTime = t - gustWindow.get().longValue();
        runningAverage.deleteBefore(startTime);
        runningAverage.insert(t, s);

        // only compute when gust window is filled
        if(runningAverage.size() == windSamplePerGust) {
            float average = runningAverage.pointAverage(startTime, t);
            // the average is computed at the end of the gustWindow
            runningAverageSamples.deleteBefore(t - maxSampleAge);
            runningAverageSamples.insert(t, average);
             // chop off one seconds worth of data so a new average can be computed after the next sample arrives
            runningAverage.deleteOldestN(windSampleFreq.get());
        } else {
            // Logged for every sample while the window holds a count other than windSamplePerGust,
            // including while it first fills.
            log(Log.Level.Warning, "computeRunAvg.incomplete", String.format("start,%d,stop,%d,gustAvgSamples,%d,expectedSamples,%d",
                    startTime, t, runningAverage.size(), windSamplePerGust));
        }
    }

    public FloatValue getGust(int minutes, long now) {
        if(minutes < 1) minutes = 1;
        long deltaT = minutes * 60 * 1000;
        if(deltaT > maxSampleAge)
            deltaT = maxSampleAge;
        // The gust is the largest stored window average within the clamped range, together with
        // its time.
        if(!runningAverageSamples.isEmpty()) {
            gust = runningAverageSamples.maxValueSlot(now - deltaT, now);
            gustSampleCnt = runningAverageSamples.sampleCount(now - deltaT, now);
        } else {
            gustSampleCnt = 0;
            // With no averages yet, the returned object carries now and NaN.
            gust.setTime(now);
            gust.setValue(Float.NaN);
        }
        log(Log.Level.Informative, "getGust.info", String.format("interval,%dm,start,%d,stop,%d,gustSpdTime,%d,gustSpeed,%3.1f,gustSamples,%d",
                minutes, now - deltaT, now, gust.getTime(), gust.getValue(), gustSampleCnt));

        // The returned object is the field itself, so a later call may replace or change what it
        // holds.
        return gust;
    }

    public float getGustDirection(long t) {
        if(windDirectionSamples.isEmpty()) return Float.NaN;
        // Looks up the direction stored at t, such as the time of a gust from getGust; NaN when
        // nothing is stored there.
        MyAngleValue v = (MyAngleValue) windDirectionSamples.getAt(t);
        return v != null ? v.getValue() : Float.NaN;
    }


    @Override
    public void init() {
        // e.g. maxage 30 gives 30 * 60 * 1000 = 1,800,000 ms; values below 1 become 1 minute.
        maxSampleAge = Math.max(1, get(getParameters(), "maxage", 60)) * 60 * 1000;
        // Each setting is swapped for the observable getObservable returns under its key; start
        // attaches listeners to these instances.
        logEnabled = getObservable("logWeatherStationData", logEnabled, "To log or not to log");
        logRaw = getObservable("logRaw", logRaw, "Log 1Hz raw data");
        logLegacy = getObservable("logLegacy", logLegacy, "Log raw data in legacy format");
        logToSystem = getObservable("logToSystem", logToSystem, "Log errors to Regulus run log");
        filterData = getObservable("filterData", filterData, "To filter or not to filter");
        rollThreshold = getObservable("rollThreshold", rollThreshold, "Roll threshold");
        pitchThreshold = getObservable("pitchThreshold", pitchThreshold, "Pitch threshold");
        gustWindow = getObservable("gustWindow", gustWindow, "Gust averaging window");
        windSampleFreq = getObservable("windSampleFreq", windSampleFreq, "Frequency of wind samples");
        notifyInterval = getObservable("notifyInterval", notifyInterval, "Interval for weather report");
        // initially we don't know what the gustWindow is going to be so compute
        windSamplePerGust = gustWindow.get().intValue() / 1000 * windSampleFreq.get();
        rawPressure = getObservable("rawPressure", rawPressure, "Use raw sensor pressure");
        // Runs after notifyInterval and windSampleFreq are resolved so capacities use their final
        // values.
        updateTimelineMax();

        // disable interpolation on all timelines
        windSpeedSamples.setDoInterpolation(false);
        runningAverageSamples.setDoInterpolation(false);
        runningAverage.setDoInterpolation(false);
        temperatureSamples.setDoInterpolation(false);
        pressureSamples.setDoInterpolation(false);
        humditySamples.setDoInterpolation(false);
        windDirectionSamples.setDoInterpolation(false);
        headingSamples.setDoInterpolation(false);
        pitchSamples.setDoInterpolation(false);
        rollSamples.setDoInterpolation(false);
    }

    @Override
    public ServiceState start() {
        // Listeners are attached only here, so values set during init trigger no gust reset,
        // resize or log change.
        gustWindow.addListener(gustWindowListener);
        windSampleFreq.addListener(windSampleFreqListener);
        // Until logEnabled changes, the log methods create the log on first use.
        logEnabled.addListener(logListener);
        logLegacy.addListener(logLegacyListener);
        notifyInterval.addListener(notifyListener);

        // Assume running state as average data maybe asked for before a sample is received.
        return ServiceState.Running;
    }

    // summary of the latest readings and filter settings
    public String getInfoString() {
        // Pressure is shown in millibars (bar times 1000); DSMPLD is the last wind sample gap in
        // whole seconds by integer division.
        return String.format("T=%3.1f\u02daC, P(%s)=%3.1fmb, WSPD=%3.2fkn, WDIR=%3.1f\u02da, HD=%3.1f\u02da, SMPLD=%03d, DSMPLD=%ds, MIS=%d, %s",
                temperature, (isRawPressure() ? 'R' : 'A'), pressure*1000, windSpeed, windDirection, heading.get(),
                (int) windSpeedSampleCnt.getValue(), windSampleDelta/1000, mismatchCnt,
                String.format("FLTR=%s, RRNG=\u00b1%3.1f\u02da, PRNG=\u00b1%3.1f\u02da", Boolean.toString(getFilterData()),
                rollThreshold.get(), pitchThreshold.get()));
    }

    /**
     * Add metrics specific to weather station: NaN counts per measurement
     * and the inter-sample lag count.
     * @return weather station specific status
     */
    @Override
     public Map<String, Object> getStatusRecord() {
        // Adds a snapshot of each error counter to the base record; the counters only ever grow.
        Map<String, Object> status = super.getStatusRecord();
        status.put("tempNaNCnt", tempNaNCount.get());
        status.put("pressNaNCnt", pressNaNCount.get());
        status.put("windNaNCnt", windNaNCount.get());
        status.put("windDirNaNCnt", windDirNaNCount.get());
        status.put("headNaNCnt", headNaNCount.get());
        status.put("humidNaNCnt", humidNaNCount.get());
        status.put("pitchNaNCnt", pitchNaNCount.get());
        status.put("rollNaNCnt", rollNaNCount.get());
        status.put("interSampleLagCnt", interSampleLagCount.get());
        return status;
    }

    @Override
    public void undeploy() {
        // The inner finally closes the log even if close() throws, and the outer finally always
        // reaches the base undeploy.
        try {
            if (context != null) {

                try {
                    // Closing first brings the service to its terminal stage, which the assertion
                    // below expects.
                    if (getState().stage != ServiceState.Stage.Terminal) {
                        // close the service
                        close();
                    }

                } finally {
                    assert getState().stage == ServiceState.Stage.Terminal : "Undeploying non-dead service";
                    // close out any open resources
                    synchronized (logLock) {
                        if (log != null) {
                            log.close();
                            log.undeploy();
                            log = null;
                        }
                    }

                }
            }
        } finally {
            super.undeploy();
        }
    }

    // Deprecated methods without a simulation time stamp
    @Deprecated
    public void setHeading(float h) { setHeading(h, ts.currentTimeMillis()); }
    /**
     * These forms stamp each sample with the TimeService clock, so they need the ts dependency to
     * be injected.
     */
    @Deprecated
    public void setPressure(float p) { setPressure(p, ts.currentTimeMillis()); }
    @Deprecated
    public void setTemperature(float t) { setTemperature(t, ts.currentTimeMillis()); }
    @Deprecated
    public void setHumidty(float h) { setHumidity(h, ts.currentTimeMillis()); }
    @Deprecated
    public void setWindDirection(float wd) { setWindDirection(wd, ts.currentTimeMillis()); }
    @Deprecated
    public void setWindSpeed(float ws) { setWindSpeed(ws, ts.currentTimeMillis()); }
}
