/*
 * Derives a heading from successive GPS fixes and, when plugin navigation is selected, steers the
 * real rudder with a proportional loop against that heading instead of the rudder's own compass.
 * Location updates from the selected provider reach locationListener, which turns each pair of
 * fixes into a bearing, optionally smoothed by a simple or exponential moving average, and
 * publishes it in gpsHeading. HorribleRudderCompass offers gpsHeading to the heading service, with
 * high quality only while enabled, deployed and not navigating normally. HorribleRudder is handed
 * to the navigator on a GPS fix and routes desired headings through setRudder. The
 * navigateNormally flag decides throughout whether the real rudder's own heading control or the
 * GPS loop is used.
 */
package com.taldanix.regulus.services;

import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.communicatus.messages.AlarmMessage;
import com.taldanix.datarep.Vector2D;
import com.taldanix.math.LL;
import com.taldanix.math.LLT;
import com.taldanix.regulus.devices.AbstractRudder;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.ReganRudder;
import com.taldanix.regulus.devices.ReganThruster;
import com.taldanix.regulus.devices.RudderState;
import com.taldanix.regulus.nav.Navigator;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

@WGService
@Scriptable("gpsNav")
public class GPSasRudderCompass extends Service implements DeviceManager.DeviceCreationListener {

	@Dependency
	private TimeService time;
	@Dependency
	private LocationService location;
	@Dependency
	private HeadingService heading;
	@Dependency
	private Navigator nav;
	@Dependency
	private DeviceManager dm;
	@Dependency
	private VehicleAlarmReporter gar;
	/**
	 * Executor on which chooseProvider has location updates delivered to locationListener.
	 */
	@Dependency
	ScheduledExecutorService schedular;

	/**
	 * Last ReganRudder reported through deviceCreated; null until one appears, and the steering
	 * methods check for null before commanding it.
	 */
	private ReganRudder realRudder;
	/**
	 * Stopped and disabled when plugin navigation starts, re-enabled when normal navigation is
	 * restored.
	 */
	private ReganThruster realThruster;

	/**
	 * Given to the heading service each time the service becomes enabled; its heading is
	 * gpsHeading.
	 */
	private final HorribleRudderCompass horribleCompass = new HorribleRudderCompass();
	/**
	 * Installed with the navigator by locationListener, so that the navigator's desired headings
	 * arrive here and pass through setRudder.
	 */
	private final HorribleRudder horribleRudder = new HorribleRudder();

	private String emessage; // error status
	private String smessage; // text status

	/**
	 * Gain, maxAngle and stepSize feed only the proportional loop in defaultPluginNavigation.
	 */
	private ObservableObject<Float> gain = new ObservableObject<Float>(0.4f);
	private ObservableObject<Float> maxAngle = new ObservableObject<Float>(15f);
	private ObservableObject<Float> stepSize = new ObservableObject<Float>(1f);
	/**
	 * Filter name kept as a string so it can be stored; start reapplies it through
	 * setGpsFiltering.
	 */
	private ObservableObject<String> persistGpsFilter = new ObservableObject<String>("NONE");
	private LocationProvider locationSource;
	/**
	 * Shared by both inner devices; replaced on each usable pair of fixes, and its starting value
	 * is what they report before any fix arrives.
	 */
	private final ObservableObject<Heading> gpsHeading = new ObservableObject<Heading>(Heading.missing); // start out missing!
	/**
	 * Held in 0..360 by HorribleRudder.setDesiredHeading; cleanout hands it back to the real
	 * rudder.
	 */
	private float desiredHeading;
	/**
	 * Set by undeploy and cleared by start; while set, the GPS compass reports quality 0.
	 */
	private boolean undeployed;
	private ObservableObject<Boolean> navigateNormally = new ObservableObject<Boolean>(true);

	@Override
	public void init() {
		// Each setting is rebound to the observable returned for its name, with the field's value
		// passed along; start attaches listeners after this rebinding.
		navigateNormally = getObservable("navigateNormally", navigateNormally,
				"If false then plugin nav is used, otherwise normal SV3 navigation is used");
		alpha = getObservable("alpha", alpha, "EMA alpha value: larger alpa discounts history faster");
		smaWindow = getObservable("smaWindow", smaWindow,
				"SMA window: larger window increases history (number of terms) in the average");
		gain = getObservable("gain", gain, "Rudder gain (fraction, not %; default 0.4f)");
		maxAngle = getObservable("maxAngle", maxAngle, "Max rudder angle");
		stepSize = getObservable("stepSize", stepSize, "Step size");
		lpselector = getObservable("lpselector", lpselector, "Location provider selection string");
		persistGpsFilter = getObservable("persistGpsFilter", persistGpsFilter,
				"filtering method to use for incoming GPS heading calculation");

		// Stored values are repaired to the ranges the setters enforce: an alpha of 1.5 or 0
		// becomes 0.8, and a window of 0 becomes 20.
		if (alpha.get() > 1 || alpha.get() <= 0.0f)
			alpha.set(DEFAULT_ALPHA);
		if (smaWindow.get() <= 0)
			smaWindow.set(DEFAULT_SMA_WINDOW);
	}

	@UsedByPilots(label = "Navigate Normally", tooltip = "If true then normal SV3 navigation, otherwise using plugin methods", expert = false)
	public void setNavigateNormally(boolean nv) {
		navigateNormally.set(nv);
	}

	@UsedByPilots(label = "Set Gain", expert = true)
	public void setGain(float value) {
		gain.set(value);
	}

	@UsedByPilots(label = "Set Max Angle", expert = true)
	public void setMaxAngle(float value) {
		// Stored as a magnitude capped at 25: -30 becomes 25, -10 becomes 10.
		maxAngle.set(Math.min(Math.abs(value), 25));
	}

	@UsedByPilots(label = "Set Step Size", expert = true)
	public void setStep(float value) {
		stepSize.set(value);
	}

	@UsedByPilots(label = "Set GPS Source", expert = true)
	public String use(String s) {
		if (s != null) {
			note("setting lpselector:" + s);
			lpselector.set(s);
		}
		return String.valueOf(locationSource);
	}

	public String getLpSelector() {
		return lpselector.get();
	}

	@Override
	public ServiceState start() {
		inform("start");
		try {
			// Registering here lets deviceCreated collect the real rudder, the thruster and every
			// location provider.
			dm.addDeviceCreationListener(this);

			// any time enable flag changes, enable or disable our heading
			// device
			enabled().addListener(new ObservableObject.Listener<Boolean>() {
				@Override
				public void observableChanged(ObservableObject<Boolean> source, Boolean oldValue, Boolean newValue) {
					try {
						// Enabling picks a provider and offers the GPS compass to the heading
						// service; disabling returns control to the real rudder and its compass.
						if (newValue) {
							chooseProvider();
							note("creating heading device");
							heading.deviceCreated(horribleCompass);
						} else { // when we become disabled, switch back to normal operation
							cleanout();
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
			// start listening to lpselector for incoming commands
			lpselector.addListener(lpListener);

			navigateNormally.addListener(new ObservableObject.Listener<Boolean>() {
				@Override
				public void observableChanged(ObservableObject oo, Boolean oldValue, Boolean newValue) {
					// Back to normal navigation: GPS listeners are dropped and the heading service
					// re-selects its source, now seeing quality 0 from the GPS compass; any
					// chooseProvider call the selector reset triggers returns at once while
					// navigateNormally is true.
					if (newValue) {
						cleanGps();
						heading.invalidate();
						use("");
						if (realThruster != null) {
							note("enabling thruster for normal nav");
							realThruster.setEnabled(true);
						}
					} else {
						// Into plugin navigation: subscribe to the best provider, re-select
						// headings, and stop the thruster before disabling it.
						chooseBestProvider();
						heading.invalidate();
						if (realThruster != null) {
							note("stopping thruster for plugin nav");
							realThruster.stop();
							note("disabling thruster for plugin nav");
							realThruster.setEnabled(false);
						}
					}
				}
			});
		} catch (Throwable ex) {
			// Stored error takes precedence in getInfoString; the service reports itself dead.
			emessage = ex.toString();
			warn(ex.getMessage());
			ex.printStackTrace();
			return ServiceState.Dead;
		}
		String info = getInfoString();
		AlarmMessage.ReporterType t = AlarmMessage.ReporterType.SENSOR;
		gar.reportEvent(getTag(), Regulus32AlarmTypeIds.GPS_AS_RUDDER_COMPASS_REPORT_STATUS, t, info);
		inform(info);

		undeployed = false;
		// An unknown stored name yields "Invalid filter specified" and leaves gpsFilter unchanged.
		inform(setGpsFiltering(persistGpsFilter.get()));
		inform("finished start");
		return ServiceState.Happy;
	}

	private final ObservableObject.Listener<String> lpListener = new ObservableObject.Listener<String>() {
		@Override
		public void observableChanged(ObservableObject oo, String oldValue, String newValue) {
			try {
				note("lpselector=" + newValue);
				chooseProvider();
			} catch (Throwable th) {
				warn(th.getMessage());
				if (isVerbose())
					th.printStackTrace();
			}
		}
	};

	/**
	 * GPS listeners are removed before the real rudder is given back to the navigator, since any
	 * later fix would otherwise reinstall HorribleRudder.
	 */
	private void cleanout() { // switch back to real rudder and normal compass
		warn("cleanout");
		cleanGps();
		dm.addAndStartDevice(realRudder);
		nav.deviceCreated(realRudder);
		if (realRudder != null) {
			realRudder.setDesiredHeading(desiredHeading);
		}
		heading.invalidate(); // must invalidate to switch heading sources
	}

	/**
	 * Removes locationListener from the current source and from every registered provider, and
	 * forgets the current source.
	 */
	private void cleanGps() { // remove our GPS location listeners
		warn("cleanGPs");
		if (locationSource != null) {
			locationSource.getLocation().removeListener(locationListener);
		}
		locationSource = null;

		if (lps != null) {
			for (LocationProvider lp : lps) {
				lp.getLocation().removeListener(locationListener);
			}
		}
	}

	@Override
	public void undeploy() {
		warn("undeploy");
		undeployed = true; // so getQuality will return 0 -- until deployed
		cleanout();
	}

	@UsedByPilots(label = "Status", expert = false)
	public String getInfoString() {
		// Precedence: a start error, then disabled, then normal navigation, else the plugin source
		// and filter.
		return emessage != null ? emessage : enabled().isTrue() ? navigateNormally.get() ? "Navigating normally"
				: "Plugin navigation using " + locationSource + ", gpsFilter=" + gpsFilter.get().toString() : "disabled";
	}

	private ObservableObject<Float> alpha = new ObservableObject<Float>(DEFAULT_ALPHA);
	/**
	 * Smoothed displacement components for the exponential average; NaN means no history yet.
	 */
	private double oldSt_x = Double.NaN, oldSt_y = Double.NaN;
	private double newSt_x = Double.NaN, newSt_y = Double.NaN;
	private static final float DEFAULT_ALPHA = 0.8f;

	@UsedByPilots(label = "Set EMA Alpa", expert = true)
	public String setAlpha(float nv) {
		if (nv > 1 || nv <= 0.0f)
			return "Invalid alpha=" + nv + " specified!";
		alpha.set(nv);
		return "Set alpha=" + alpha.get();
	}

	@UsedByPilots(label = "Get EMA Alpa", expert = true)
	public float getAlpha() {
		return alpha.get();
	}

	@UsedByPilots(label = "Clear EMA Values", expert = true)
	public void clearExponentialAverage() {
		// The next sample after clearing seeds the average.
		oldSt_x = Double.NaN;
		oldSt_y = Double.NaN;
		newSt_x = Double.NaN;
		newSt_y = Double.NaN;
	}

	/**
	 * Averages displacement vectors rather than angles, so headings either side of north average
	 * correctly. With alpha 0.8, state (0,10) and sample (10,0), the new state is (8,2); old and
	 * new state are always equal after an update.
	 */
	private float calculateExponentialAverage(Vector2D v) {
		if (Float.isNaN(alpha.get())) {
			return Float.NaN;
		}
		// Any NaN in the state seeds it with the sample, so the first result is that sample's own
		// direction.
		if (Double.isNaN(oldSt_x) || Double.isNaN(newSt_x) || Double.isNaN(oldSt_y) || Double.isNaN(newSt_y)) {
			oldSt_x = v.getX();
			newSt_x = oldSt_x;
			oldSt_y = v.getY();
			newSt_y = oldSt_y;
		} else { // Calculate the new exponential average.
			newSt_x = alpha.get() * v.getX() + ((1 - alpha.get()) * oldSt_x);
			newSt_y = alpha.get() * v.getY() + ((1 - alpha.get()) * oldSt_y);
			oldSt_x = newSt_x;
			oldSt_y = newSt_y;
		}

		Vector2D emaVector = new Vector2D(newSt_x, newSt_y);
		return LL.reduceAngle0to360((float) emaVector.getAngle());
	}

	@UsedByPilots(label = "Clear SMA Values", expert = true)
	public void clearSmaValues() {
		synchronized (smaValues) {
			smaValues.clear();
		}
	}

	/**
	 * Sliding window of recent displacement vectors, oldest first; guarded by its own monitor
	 * because location updates fill it while pilot commands clear it.
	 */
	private final LinkedList<Vector2D> smaValues = new LinkedList<Vector2D>();

	private ObservableObject<Integer> smaWindow = new ObservableObject<Integer>(DEFAULT_SMA_WINDOW);
	private final static int DEFAULT_SMA_WINDOW = 20;

	@UsedByPilots(label = "Set SMA Window", expert = true)
	public String setSmaWindow(int nv) {
		if (nv <= 0) {
			return "Invalid smaWindow=" + nv + " specified!";
		}
		smaWindow.set(nv);
		return "Set smaWindow=" + smaWindow.get();
	}

	@UsedByPilots(label = "Get SMA Window", expert = true)
	public int getSmaWindow() {
		return smaWindow.get();
	}

	/**
	 * Appends the sample, trims the oldest entries down to the window, then averages components.
	 * Window 20 with 21 entries drops one; shrinking the window drops several at once. Samples
	 * (10,0) and (0,10) average to (5,5), midway between them.
	 */
	private float calculateSimpleMovingAverage(Vector2D v) {
		synchronized (smaValues) {
			smaValues.addLast(v);
			while (smaValues.size() > smaWindow.get()) {
				smaValues.removeFirst();
			}

			// Reached only with a window of zero or less, which empties the list; the caller then
			// falls back to the instantaneous heading.
			if (smaValues.size() <= 0) {
				return Float.NaN;
			}

			double x = 0.0, y = 0.0;
			for (Vector2D vector : smaValues) {
				x += vector.getX();
				y += vector.getY();
			}
			Vector2D avgVector = new Vector2D(x / smaValues.size(), y / smaValues.size());
			return LL.reduceAngle0to360((float) avgVector.getAngle());
		}
	}

	/**
	 * Turns each pair of consecutive fixes into a heading and publishes it; any exception is
	 * logged so the listener keeps running.
	 */
	private final ObservableObject.Listener<LLT> locationListener = new ObservableObject.Listener<LLT>() {

		@Override
		public void observableChanged(ObservableObject<LLT> source, LLT oldValue, LLT newValue) {
			try {
				// A heading needs two fixes, so an update lacking either one is skipped.
				if (newValue == null || oldValue == null) {
					warn("null GPS coordinates!");
					return;
				}

				// First calculate an instantaneous heading, if we don't have
				// enough values on hand to average it will do.
				Float instantaneousHeading = (float) LL.reduceAngle0to360(oldValue.bearingTo(newValue));
				Float heading2Set = Float.NaN;

				// NONE matches neither branch, leaving NaN so the instantaneous heading is used.
				if (gpsFilter.get() == GPS_Filter.MOVING_AVERAGE) {
					float val = calculateSimpleMovingAverage(oldValue.getVectorDifference(newValue));
					if (!Float.isNaN(val)) {
						heading2Set = val;
					} else {
						note("gpsFilter MOVING_AVERAGE failed");
					}
				} else if (gpsFilter.get() == GPS_Filter.EXPONENTIAL_AVERAGE) {
					float val = calculateExponentialAverage(oldValue.getVectorDifference(newValue));
					if (!Float.isNaN(val)) {
						heading2Set = val;
					} else {
						note("gpsFilter EXPONENTIAL_AVERAGE failed");
					}
				}

				if (Float.isNaN(heading2Set)) {
					heading2Set = instantaneousHeading;
					note("using instantaneousHeading");
				}

				// Timestamped with the new fix's time, which HorribleRudderCompass.getTime
				// reports.
				gpsHeading.set(Heading.degrees(newValue.getTime(), heading2Set));

				// Below we are just creating the data that is needed for the
				// debugString.
				debugString = "IH:" + instantaneousHeading
						+ (gpsHeading.get() == null ? " " : " FH:" + gpsHeading.get().getDegrees()) + " XH:"
						+ (180.0 / Math.PI)
								* Math.atan2(oldValue.getLatitude() - newValue.getLatitude(),
										oldValue.getLongitude() - newValue.getLongitude())
						+ (realRudder == null ? " " : " RH:" + realRudder.getHeading())
						+ (gpsFilter == null ? " " : " GF:" + gpsFilter.get().toString());
				note(debugString);

				// Only fixes that find another rudder with the navigator install HorribleRudder.
				if (nav.getRudder() != horribleRudder) {
					note("creating horrible rudder");
					nav.deviceCreated(horribleRudder);
				}

			} catch (Throwable t) {
				warn(t.getMessage());
				t.printStackTrace();
			}
		}
	};

	/**
	 * Written by the location listener and read by a pilot command, hence volatile.
	 */
	private volatile String debugString = "";

	@UsedByPilots(label = "Get Debug Info", tooltip = "Get information relevant to gps heading and filtering", expert = false)
	public String getDebugInfo() {
		return debugString;
	}

	public enum GPS_Filter {
		NONE(0), MOVING_AVERAGE(1), EXPONENTIAL_AVERAGE(2);
		private final int mode;

		GPS_Filter(int value) {
			mode = value;
		}

		public int getInt() {
			return mode;
		}

		/**
		 * Unknown numbers fall back to NONE, so getMode(7) returns NONE.
		 */
		public static GPS_Filter getMode(int value) {
			for (GPS_Filter nm : GPS_Filter.values()) {
				if (nm.getInt() == value) {
					return nm;
				}
			}
			return NONE;
		}

		/**
		 * Names in declaration order: NONE, MOVING_AVERAGE, EXPONENTIAL_AVERAGE.
		 */
		public static String[] validModes() {
			String[] modes = new String[GPS_Filter.values().length];
			int i = 0;
			for (GPS_Filter nm : GPS_Filter.values()) {
				modes[i] = nm.toString();
				i++;
			}
			return modes;
		}
	}

	/**
	 * Active filter; persistGpsFilter mirrors its name.
	 */
	private ObservableObject<GPS_Filter> gpsFilter = new ObservableObject<GPS_Filter>(GPS_Filter.NONE);

	@UsedByPilots(label = "Get GPS Filtering Modes", tooltip = "Get the available modes for GPS filtering", expert = false)
	public String getGpsFilteringModes() {
		return Arrays.toString(GPS_Filter.validModes());
	}

	@UsedByPilots(label = "Set GPS Filtering Mode", tooltip = "Mode to use for GPS filtering", paramLabels = "Modes given by Get Modes command, case insensitive", expert = false)
	public String setGpsFiltering(String input) {
		input = input.toUpperCase();
		try {
			GPS_Filter userSpecified = GPS_Filter.valueOf(input);
			gpsFilter.set(userSpecified);
			persistGpsFilter.set(gpsFilter.get().toString());
			switch (gpsFilter.get()) {
			case EXPONENTIAL_AVERAGE:
				clearSmaValues();
				break;
			case MOVING_AVERAGE:
				clearExponentialAverage();
				break;
			case NONE:
				clearSmaValues();
				clearExponentialAverage();
				break;
			}
			return "Using filter " + gpsFilter.get().toString();
		} catch (IllegalArgumentException e) {
			warn(e.getMessage());
			return "Invalid filter specified";
		}
	}

	/**
	 * Called from HorribleRudder.setDesiredHeading after desiredHeading is updated.
	 */
	public synchronized void setRudder() {
		if (navigateNormally.get()) {
			navigateNormally();
		} else {
			defaultPluginNavigation();
		}
	}

	/**
	 * Rudder angle is the heading error times gain, capped at maxAngle and rounded down to a
	 * multiple of stepSize. A 20 degree error with gain 0.4 gives 8; step 3 makes it 6; a 50
	 * degree error gives 20, capped to 15.
	 */
	public synchronized void defaultPluginNavigation() {
		// Simple proportional rudder loop
		float desired = desiredHeading;
		float actual = (float) gpsHeading.get().getDegrees();
		float deltaA = LL.angleDelta(desired, actual);
		float fgain = gain.floatValue();
		float fmax = maxAngle.floatValue();
		float fstep = stepSize.floatValue();
		float angle = fstep * (float) Math.floor(Math.min(Math.abs(deltaA * fgain), fmax) / fstep);
		// A positive error steers negative; a negative gain flips the sign once more, since the
		// magnitude was taken with Math.abs.
		if (deltaA > 0) { // want to turn in the other direction
			angle = -angle;
		}
		if (fgain < 0) {
			angle = -angle;
		}

		// err compares the real rudder compass with the GPS heading
		smessage = "des:" + desired + ", act:" + actual + ", dlt:" + deltaA + ", err: "
				+ (realRudder == null ? "n/a" : LL.angleDelta(realRudder.getHeading(), actual)) + "  ra: " + angle;
		note(smessage);
		if (realRudder == null) {
			severe("No real rudder");
		} else {
			realRudder.setAngle(angle);
		}
	}

	/**
	 * Leaves steering to the real rudder's own heading control.
	 */
	public synchronized void navigateNormally() {
		note("navigating normally, setting rudder heading:" + desiredHeading);
		if (realRudder == null) {
			severe("No real rudder");
		} else {
			realRudder.setDesiredHeading(desiredHeading);
		}
	}

	/**
	 * Every LocationProvider seen by deviceCreated, in arrival order; chooseProvider takes the
	 * first match.
	 */
	private final ArrayList<LocationProvider> lps = new ArrayList<LocationProvider>();
	/**
	 * Case-insensitive regular expression matched anywhere in a provider's text.
	 */
	private ObservableObject<String> lpselector = new ObservableObject<String>("ublox");

	/**
	 * Does nothing during normal navigation. An invalid selector makes Pattern.compile throw,
	 * which lpListener catches and logs.
	 */
	public synchronized void chooseProvider() {
		note("chooseProvider");
		if (navigateNormally.get()) {
			warn("normal nav, bailing");
			return;
		}
		// linear search of registered LPs for cheap and quick
		// debug/fallback
		Object o = null;
		Pattern p = Pattern.compile(lpselector.get(), Pattern.CASE_INSENSITIVE);
		for (LocationProvider lp : lps) {
			if (p.matcher(lp.toString()).find()) {
				o = lp;
				break;
			}
		}
		// If we didn't find a matching tag then use the underlying Location
		// provider.
		if (o == null) {
			warn("couldn't find " + lpselector.get() + " using " + location.toString());
			o = location;
		}

		// Resubscribes when there is no source, the source changed or the listener is gone; each
		// switch raises an alarm, and the old source loses its listener before the new one gets
		// it.
		if (locationSource == null || o != locationSource || !locationSource.getLocation().hasListener(locationListener)) {
			String info = "Switching from " + locationSource + " to " + o;
			inform("Switching from " + locationSource + " to " + o);
			// Raise alarm when GPS as rudder compass changes GPS source
			AlarmMessage.ReporterType t = AlarmMessage.ReporterType.SENSOR;
			gar.reportEvent(getTag(), Regulus32AlarmTypeIds.GPS_AS_RUDDER_COMPASS_SWITCHED_GPS_SOURCE, t, info);
			if (locationSource != null) {
				locationSource.getLocation().removeListener(locationListener);
			}
			locationSource = (LocationProvider) o;
			locationSource.getLocation().addListener(ObservableObject.async(schedular, locationListener));
		}
	}

	@UsedByPilots(label = "Automatically Choose Best GPS Source", tooltip = "Forces a re-check of the GPS sources and uses the best one", expert = false)
	public String chooseBestProvider() {
		note("chooseBestProvider");
		LocationProvider bp = location.getBest();
		note("best provider is: " + bp.toString());
		return use(bp.toString());
	}

	@Override
	public void deviceCreated(Device device) {
		if (device instanceof ReganRudder) {
			realRudder = (ReganRudder) device;
		}
		if (device instanceof ReganThruster) {
			realThruster = (ReganThruster) device;
		} else if (device instanceof LocationProvider) {
			LocationProvider lp = (LocationProvider) device;
			inform("Found location-provider " + device.getTag() + "  slot " + lps.size());
			lps.add(lp);
			chooseProvider();
		}
	}

	/**
	 * Heading source backed by gpsHeading, preferred only while its quality is nonzero.
	 */
	class HorribleRudderCompass extends Device implements HeadingProvider {
		@Override
		public ServiceState start() {
			return ServiceState.Happy;
		}

		@Override
		public ObservableObject<Heading> getHeading() {
			return gpsHeading;
		}

		@Override
		public int getQuality() {
			// 999 only when enabled, deployed and in plugin navigation; otherwise 0, so the
			// heading service falls back to another source.
			int quality = enabled().isTrue() && !undeployed && !navigateNormally.get() ? 999 : 0;
			note("quality=" + quality);
			return quality;
		}

		@Override
		public long getTime() {
			return gpsHeading.get().getTime();
		}

		@Override
		public ObservableObject<Heading> getQualifiedObservable() {
			return gpsHeading;
		}
	}

	/**
	 * Stands in for the real rudder with the navigator: angle calls pass straight to realRudder,
	 * while headings come from GPS during plugin navigation.
	 */
	class HorribleRudder extends Device implements AbstractRudder {
		@Override
		public ServiceState start() {
			return ServiceState.Happy;
		}

		@Override
		public float getAngle() {
			return realRudder.getAngle();
		}

		@Override
		public float getDesiredAngle() {
			return realRudder.getDesiredAngle();
		}

		@Override
		public void setAngle(float angle) {
			realRudder.setAngle(angle);
		}

		@Override
		public void setDesiredHeading(float heading) {
			// Normalizes the target, for example -10 becomes 350, then setRudder picks normal or
			// plugin steering.
			desiredHeading = LL.reduceAngle0to360(heading);
			setRudder();
		}

		@Override
		public int getPollRate() {
			return (int) realRudder.getPollingRate().getMilliseconds();
		}

		@Override
		public void setPollRate(int rate) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		@Override
		public float getHeading() {
			if (navigateNormally.get() && realRudder != null) {
				return realRudder.getHeading();
			}
			return (float) gpsHeading.get().getDegrees();
		}

		@Override
		public float getRawMagneticHeading() {
			if (navigateNormally.get() && realRudder != null) {
				return realRudder.getRawMagneticHeading();
			}
			// Raw magnetic heading is the GPS heading less the location service's declination.
			return getHeading() - location.getDeclination();
		}

		@Override
		public float getDesiredHeading() {
			return desiredHeading;
		}

		@Override
		public void addRudderStateListener(ObservableObject.Listener<RudderState> listener) {
			warn("addRudderStateListener: Not supported yet.");
		}

		@Override
		public void addReport(int status, float desiredHeading, float actualHeading, float desiredAngle,
				float rackAngle, float postAngle) {
			warn("addReport: Not supported yet.");
		}

		@Override
		public boolean isWorking() {
			return true;
		}

		@Override
		public RudderState getRudderState() {
			if (navigateNormally.get() && realRudder != null)
				return realRudder.getRudderState();

			// Synthesized state with status 0, the real rudder's angle given for both the rack and
			// post angles.
			return new RudderState(time.currentTimeMillis(), 0, getDesiredHeading(), getHeading(),
					getRawMagneticHeading(), getDesiredAngle(), getAngle(), getAngle());
		}

		@Override
		public void thrusterPowerIsNow(float actualPower) {
		}

		@Override
		public boolean setSpeedBoost(float fraction) {
			warn("setSpeedBoost: Not supported yet.");
			return false;
		}

		@Override
		public void removeRudderStateListener(ObservableObject.Listener<RudderState> listener) {
			warn("removeRudderStateListener: Not supported yet.");
		}
	}
}
