/*
 * Turns NMEA sentences from an Airmar weather device into timestamped readings on
 * AirmarWeatherStation and works out this service's health from them. Devices arrive through a
 * device-creation listener: the weather driver is subscribed to, so incomingNMEAString gets its
 * sentences, and an Airmar-tagged location device supplies sentence timestamps. Each sentence is
 * routed by prefix to a parser that updates per-sensor validity flags, which then decide the Happy
 * or Unhappy state. Power changes, a wind/attitude mismatch count and a lazily opened log file
 * share the listeners that undeploy detaches.
 */
package com.taldanix.regulus.airmar.services;

import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.math.LL;
import com.taldanix.math.LLT;
import com.taldanix.regulus.airmar.data.AirmarWeatherConsts;
import com.taldanix.regulus.devices.AirmarWeatherDeviceDriver;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.Device.PowerState;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.DeviceManager.DeviceCreationListener;
import com.taldanix.regulus.devices.NMEAHandlers.NMEALocationDevice;
import com.taldanix.regulus.devices.NmeaDriver;
import com.taldanix.regulus.devices.NmeaDriver.NMEAStringSubscriber;
import com.taldanix.regulus.logging.Log;
import com.taldanix.regulus.logging.Log.Level;
import com.taldanix.regulus.services.LocationService;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.ServiceState.Stage;
import com.taldanix.regulus.services.SingletonService;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.regulus.services.WGService;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.ObservableObject.Listener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered as a service that starts after AirmarWeatherConfig, which mismatchListener fetches to
 * reconfigure the station.
 */
@WGService(startAfter=AirmarWeatherConfig.class)
public class AirmarWeatherController extends SingletonService implements NMEAStringSubscriber
{

	@Dependency private DeviceManager devManager;
	@Dependency private LocationService locService;
	@Dependency private TimeService ts;
	/**
	 * Every parsed value is pushed into wxStation, and its mismatch counter is watched from start.
	 */
	@Dependency @StartWhen(ServiceState.Running) private AirmarWeatherStation wxStation;
	
    
    /**
     * Each parser resets its matcher on the incoming sentence before find, so the groups it reads
     * always belong to that sentence.
     */
    private static final Matcher M_WIMDA = Pattern.compile(AirmarWeatherConsts.WIMDA_REGEX).matcher("");
    private static final Matcher M_YXXDRB = Pattern.compile(AirmarWeatherConsts.YXXDRB_REGEX).matcher("");
    private static final Matcher M_YXXDRA = Pattern.compile(AirmarWeatherConsts.YXXDRA_REGEX).matcher("");
    private static final Matcher M_HCHDT = Pattern.compile(AirmarWeatherConsts.HCHDT_REGEX).matcher("");
    private static final Matcher M_HCHDG = Pattern.compile(AirmarWeatherConsts.HCHDG_REGEX).matcher("");

    
	/**
	 * Guards creating, writing and closing the log, which log, logListener and undeploy all touch.
	 */
	private final Object logLock = new Object();
	private AirmarWeatherDeviceDriver airmarWeather;
	private NMEALocationDevice airmarLocation;
	private Log log;
	private ObservableObject<Boolean> logEnabled = new ObservableObject<Boolean>(true);
	
	/**
	 * Holds the last sentence a parser matched, shown by getInfoString.
	 */
	private String lastSentence = "UNDEFINED";
	/**
	 * The flags start false, so the service reports Unhappy until the needed sentences have
	 * arrived with values.
	 */
	private boolean tempIsValid = false;
	private boolean pressIsValid = false;
	private boolean windIsValid = false;
	private boolean headIsValid = false;
	private boolean pitchIsValid = false;
	private boolean rollIsValid = false;
	
	// TODO: Add invalid counters that can set sentences to invalid
	
	// TODO: Add listener for weather station validity state change

	
	
	@Override
	public void init() {
		
		// The fields are reassigned to the objects getObservable returns, and start attaches
		// logListener to the new logEnabled, so init has to run before start.
		logEnabled = getObservable("logEnabled", logEnabled, "To log or not to log");
		logToSystem = getObservable("logToSystem", logToSystem, "Log errors to Regulus run log");

	}
	
	@Override
	public ServiceState start()
	{
		devManager.addDeviceCreationListener(devListener);
		logEnabled.addListener(logListener);
		
		wxStation.mismatchNotify().addListener(mismatchListener);
		
		// State is left as it is here; powerHandler and incoming sentences set it later.
		return ServiceState.Unchanged;
	}
	

	
	
	/**
	 * Fires on each change of the station's mismatch count, so every new count above
	 * MISMATCH_TSHLD reloads the config again, e.g. counts 61 and 62 each trigger a reload.
	 */
	private final Listener<Integer> mismatchListener = new Listener<Integer>() {

		@Override
		public void observableChanged(ObservableObject<Integer> source,
				Integer oldValue, Integer newValue) {
			
			// Re-apply the weather station config when too many consecutive
			// attitude/wind samples are not correlated.
			if (newValue > MISMATCH_TSHLD) {
				log(Level.Warning, "mismatchListener", String.format(
					"%d samples of attitude/wind not correlated. Airmar config reload.", newValue));
				
				AirmarWeatherConfig wxConf = get(AirmarWeatherConfig.class);
				wxConf.configureStation();
				
			}
			
		}
	
	};


	@Override
	public void undeploy()
	{
		// The nested finally blocks make sure listeners are removed and super.undeploy runs even
		// if close throws.
		try
		{
			// Nothing was registered without a context, so cleanup is skipped.
			if (context != null)
			{
				try
				{
					if (getState().stage != Stage.Terminal)
					{
						close();
					}
				}
				finally
				{
					assert getState().stage == Stage.Terminal : "Undeploying non-dead service";
					if (airmarWeather != null)
					{
						airmarWeather.unsubscribeToNMEAStrings(this);
						airmarWeather.getActualPowerProperty().removeListener(powerHandler);
					}
					
					if (wxStation != null)
					{
						wxStation.mismatchNotify().removeListener(mismatchListener);
					}
										
					// The log is closed under logLock so that a concurrent log call cannot write
					// to it mid-close.
					synchronized(logLock) {
						if (log != null) {
							log.close();
							log.undeploy();
							log = null;
						}
					}
					
					logEnabled.removeListener(logListener);
					
					if (devManager != null)
					{
						devManager.removeDeviceCreationListener(devListener);
					}
				}
			}
		}
		finally
		{
			super.undeploy();
		}
	}
	
	/**
	 * Switching logging off closes and drops the file; switching it on again creates nothing here,
	 * because log opens a new file on the next message.
	 */
	private final Listener<Boolean> logListener = new Listener<Boolean>() {
		
		@Override
		public void observableChanged(ObservableObject<Boolean> source,
				Boolean oldValue, Boolean newValue) {
			
			if (!newValue) {
				synchronized(logLock) {
					if (log != null) {
						log.close();
						log.undeploy();
						log=null;
					}
				}
			}
			
		}
	};
	
	/**
	 * Listener which picks up newly created Airmar weather and location devices
	 */
	private final DeviceCreationListener devListener = new DeviceCreationListener()
	{
		// The two checks are independent, so a device that is both kinds is handled as both.
		@Override
		public void deviceCreated(Device d)
		{
			
			// Check for Airmar WX device
			if (d instanceof AirmarWeatherDeviceDriver) {
				handleDevice((AirmarWeatherDeviceDriver)d);
			} 
			
			// Check for Airmar GPS
			if (d instanceof NMEALocationDevice) {
				handleDevice((NMEALocationDevice)d);
			} 
			
				
		}

	};
	
	private void handleDevice(NMEALocationDevice dev) {
		
		// Only location devices whose tag contains "airmar", in any case, are used for sentence
		// time.
		String devTag = dev.getTag().toLowerCase();
		
		// TODO: Need to do this better. Perhaps switching to serial IP address
		if (devTag.contains("airmar")) {
			log(Level.Informative,"tag",dev.getTag());
			// The field is assigned before waiting, so sentenceTime can read it while
			// waitUntilNotChanging is still running.
			airmarLocation = dev;			
			airmarLocation.waitUntilNotChanging();
			
			log(Level.Informative, "handleDevice", "location " + dev.getTag());
			
		}
	}
	
	/**
	 * Any weather driver is taken, and the last one created is the one undeploy unsubscribes from.
	 */
	private void handleDevice(AirmarWeatherDeviceDriver dev) {
		airmarWeather = dev;
		airmarWeather.waitUntilNotChanging();
		airmarWeather.getActualPowerProperty().addListener(powerHandler);
		airmarWeather.subscribeToNMEAStrings(this);
		
		log(Level.Informative, "handleDevice", "weather " + dev.getTag());
	}
	
	ObservableObject.Listener<Device.PowerState> powerHandler = new ObservableObject.Listener<Device.PowerState>()
	{
		@Override
		public void observableChanged(ObservableObject<PowerState> source,
				PowerState oldValue, PowerState newValue)
		{
			// Only OFF and ON change the state; any other power state leaves it as it is.
			if (newValue.equals(Device.PowerState.OFF)) 
			{
				log(Level.Warning, "powerHandler", "Airmar powered OFF");
				setStateAsync(ServiceState.Unhappy);
			}
			
			if (newValue.equals(Device.PowerState.ON))
			{
				log(Level.Warning, "powerHandler", "Airmar powered ON");
				setStateAsync(ServiceState.Running);
			}			
		}
	};
	
	// TODO: Add complete checks of data

	private ObservableObject<Boolean> logToSystem = new ObservableObject<Boolean>(true);
	public void setLogToSystem(boolean b) { logToSystem.set(b); }


	/**
	 * Run-log output covers only Warning and Severe, while the file log gets every level when
	 * logEnabled is true and opens the file on first use.
	 */
	public void log(final Level procLevel, final String src, final String msg)
	{
		// log errors to system.
		if (logToSystem.isTrue()) {

			if (procLevel == Level.Warning)
			{
				warn(src+":"+msg);
			}
			if (procLevel == Level.Severe)
			{
				severe(src+":"+msg);
			}
		}
		
		if (logEnabled.isTrue()) {
			synchronized (logLock)
			{
				if (log == null) {		
					log = new Log(this, getTag());
				}
				log.log(procLevel, src, msg);
			}
		}

	}

	/**
	 * Prefixes are accepted with or without a leading '$'. The "YXXDR,A" prefix goes to
	 * processYxxdrB and "YXXDR,C" to processYxxdrA.
	 */
	@Override
	public void incomingNMEAString( String string, NmeaDriver d)
	{
		//TODO Put off processing on a Handler so this function stays quick
				
		if (string.startsWith("WIMDA") || string.startsWith("$WIMDA")) 
		{
			processWimda(string);
		} 
		else if (string.startsWith("YXXDR,A") || string.startsWith("$YXXDR,A")) {
									
			processYxxdrB(string);
			
		}
		else if (string.startsWith("YXXDR,C") || string.startsWith("$YXXDR,C")) 
		{
			processYxxdrA(string);
			
		}
		else if (string.startsWith("HCHDT") || string.startsWith("$HCHDT")) 
		{
			processHchdt(string);
		}
		else if (string.startsWith("HCHDG") || string.startsWith("$HCHDG")) 
		{
			processHchdg(string);	
		}
		else if (string.startsWith("YXXDR*4F") || string.startsWith("$YXXDR*4F")) 
		{
			// Sentences with this prefix carry no attitude values, so pitch and roll are set to
			// NaN and marked invalid.
			long now = sentenceTime();
			wxStation.setPitch(Float.NaN, now);
			pitchIsValid = false;
			wxStation.setRoll(Float.NaN, now);
			rollIsValid = false;
		}
		
		
		// TODO: Need to properly handle validity flags based on timeouts for 
		// each sentence arriving
		if (tempIsValid && pressIsValid && windIsValid && headIsValid) {
			setStateAsync(ServiceState.Happy);
		} else {
			setStateAsync(ServiceState.Unhappy);
		}

	}
	
	/**
	 * Time of a sentence: the station's GPS time or, while no location device of the station
	 * is there, the clock's time in whole seconds, as the GPS gives it
	 */
	private long sentenceTime() {
		
		// Truncating drops the milliseconds, e.g. 1234567 ms gives 1234000.
		return airmarLocation != null ? airmarLocation.getTime() : ts.currentTimeMillis() / 1000 * 1000;
		
	}
	
	private float str2flt(String str) {
		
		// An empty field gives NaN, while non-numeric text throws NumberFormatException, and a
		// group that did not take part in the match is null, so isEmpty throws.
		return str.isEmpty() ? Float.NaN : Float.valueOf(str);
		
	}

	synchronized private void processWimda(String wimdaStr)
	{

		if (M_WIMDA.reset(wimdaStr).find()) 
		{
			lastSentence = wimdaStr;
			float press = str2flt(M_WIMDA.group(AirmarWeatherConsts.GRP_PRESS));
			// Wind validity depends on speed only, while the station state below needs all four
			// values.
			pressIsValid = !Float.isNaN(press);
			float temp = str2flt(M_WIMDA.group(AirmarWeatherConsts.GRP_TEMP));
			tempIsValid = !Float.isNaN(temp);
			float wdir = str2flt(M_WIMDA.group(AirmarWeatherConsts.GRP_WDIR));
			float spd = str2flt(M_WIMDA.group(AirmarWeatherConsts.GRP_WSPD));
			windIsValid = !Float.isNaN(spd);
			
			long now = sentenceTime();
			
			if (Float.isNaN(temp) || Float.isNaN(press) || Float.isNaN(wdir) || Float.isNaN(spd))
			{
				wxStation.setStateAsync(ServiceState.Unhappy);
			}
			else
			{
				wxStation.setStateAsync(ServiceState.Happy);
			}
			
			
			// Don't use the WIMDA pressure if we have raw pressure outputs available
			if (!wxStation.isRawPressure()) {
				wxStation.setPressure(press, now);
			}
			wxStation.setTemperature(temp, now);
			wxStation.setWindDirection(wdir, now);
			wxStation.setWindSpeed(spd, now);
			
			// CHECKSTYLE IGNORE 5 LineLength
			// Log this data to file if set to do so
			if (wxStation.getLogRaw()) {
				if (wxStation.getLogLegacy()) {
					// Legacy format: press, temp, unused, wdir, spd
					wxStation.log(Level.Informative, "weatherStation", new Float[] {
					      press, temp, Float.NaN, wdir, spd						
					});
				} else {
					// Pressure is logged times 1000, e.g. 1.0132 is written as 1013.2.
					wxStation.log(Level.Informative, "WIMDA", 
							String.format("%d,press,%3.1f,temp,%3.1f,wdir,%3.1f,spd,%3.1f", 
									now, press*1000.0F, temp, wdir, spd));
				}
			}
			
		}
	}
	
	synchronized private void processYxxdrB(String yxxdrStr) 
	{
		if (M_YXXDRB.reset(yxxdrStr).find()) 
		{
		
			lastSentence = yxxdrStr;					
			float pitch = str2flt(M_YXXDRB.group(AirmarWeatherConsts.GRP_PITCH));
			// Each flag comes from its own field, so a sentence with only pitch marks roll
			// invalid.
			pitchIsValid = !Float.isNaN(pitch);
			float roll = str2flt(M_YXXDRB.group(AirmarWeatherConsts.GRP_ROLL));
			rollIsValid = !Float.isNaN(roll);
						
			long now = sentenceTime();
					
			wxStation.setPitch(pitch, now);
			wxStation.setRoll(roll, now);
			
			// CHECKSTYLE IGNORE 5 LineLength
			// Log this data to file if set to do so
			if (wxStation.getLogRaw() && !wxStation.getLogLegacy()) {
				wxStation.log(Level.Informative, "YXXDRB", 
						String.format("%d,pitch,%3.1f,roll,%3.1f", 
								now, pitch, roll));
			}
			
		}
				
	}
	
	synchronized private void processYxxdrA(String yxxdrStr)
	{
		if (M_YXXDRA.reset(yxxdrStr).find()) 
		{
			
			lastSentence = yxxdrStr;
			float press = str2flt(M_YXXDRA.group(AirmarWeatherConsts.GRP_PRESS));
			// The flag is set even when raw pressure is not in use and the value goes unstored.
			pressIsValid = !Float.isNaN(press);

			long now = sentenceTime();
			
			// Use the Atmospheric pressure value if we have it
			if (wxStation.isRawPressure()) 
			{
				wxStation.setPressure(press, now);
			}
			
			// CHECKSTYLE IGNORE 5 LineLength
			// Log this data to file if set to do so
			if (wxStation.getLogRaw() && !wxStation.getLogLegacy()) {
				// As with WIMDA, pressure is logged times 1000.
				wxStation.log(Level.Informative, "YXXDRA", 
						String.format("%d,press,%3.1f", 
								now, press*1000.0F));
			}
			
		}
	}
	
	synchronized private void processHchdt(String hchdtStr)
	{

		if (M_HCHDT.reset(hchdtStr).find()) 
		{
			
			lastSentence = hchdtStr;
			float headT = str2flt(M_HCHDT.group(AirmarWeatherConsts.GRP_HEAD));
			// HDT heading is stored as given, with no declination applied.
			headIsValid = !Float.isNaN(headT);
			
			long now = sentenceTime();
			
			wxStation.setHeading(headT, now);
			
			// CHECKSTYLE IGNORE 5 LineLength
			// Log this data to file if set to do so
			if (wxStation.getLogRaw() && !wxStation.getLogLegacy()) {
				wxStation.log(Level.Informative, "HCHDT", 
						String.format("%d,heading,%3.1f", 
								now, headT));
			}
			
		}		
		
	}
	
	synchronized private void processHchdg(String hchdgStr) {
		
		// CHECKSTYLE IGNORE 20 MagicNumber
		if (M_HCHDG.reset(hchdgStr).find()) 
		{
			

			lastSentence = hchdgStr;
			float headG = str2flt(M_HCHDG.group(AirmarWeatherConsts.GRP_HEAD));
			headIsValid = !Float.isNaN(headG);
			// The sentence's own variation and direction are only logged and play no part in the
			// heading.
			float magVar = str2flt(M_HCHDG.group(AirmarWeatherConsts.GRP_MAGVAR));
			String magDir = M_HCHDG.group(AirmarWeatherConsts.GRP_MAGVARDIR);
			float decl = locService.getDeclination();
			// The stored heading is the compass heading plus the location service's declination,
			// e.g. 350 plus 15 gives 365, which LL.reduceAngle0to360 then reduces.
			float headT = LL.reduceAngle0to360(headG + decl);
			
			long now = sentenceTime();
			
			wxStation.setHeading(headT, now);
			
			// CHECKSTYLE IGNORE 5 LineLength
			// Log this data to file if set to do so
			if (wxStation.getLogRaw() && !wxStation.getLogLegacy()) {
				wxStation.log(Level.Informative, "HCHDG", 
						String.format("%d,heading,%3.1f,headingG,%3.1f,locDec,%3.1f,amDec,%3.1f,amDecDir,%s", 
								now, headT, headG, decl, magVar, magDir));
			}			
			
		}		
		
	}

	@UsedByPilots(label="Log", tooltip="To log or not to log")
	public void setLog(boolean b) { logEnabled.set(b); }
	
	@Override
	public String getInfoString() {
		
		boolean isPowered = false;
		if (airmarWeather != null) {
			// Only ON counts as powered.
			isPowered = airmarWeather.getActualPowerProperty().get().equals(Device.PowerState.ON);
		}
		
		boolean validLocation = false;
		if (airmarLocation != null) {
			// This is a reference comparison with LLT.undefined.
			validLocation = airmarLocation.getLocation().get() != LLT.undefined;
		}
				
		// For each sensor VALID comes first, then OFF when unpowered, then a cause. For wind, a
		// lack of location lock gives "Waiting for GPS" and a lock gives "Tilt Exceeded".
		return String.format("airmarWeatherDev:%s, GPS:%s, tempSensor:%s, pressSensor:%s, windSensor:%s, compass:%s, attitude:%s, lastSentence:%s", 
				isPowered ? "ON" : "OFF",
				validLocation ? "LOCK" : !isPowered ? "OFF" : "NOLOCK",
				tempIsValid ? "VALID" : !isPowered ? "OFF" : "INVALID",
				pressIsValid? "VALID" : !isPowered ? "OFF" : "INVALID",
				windIsValid ? "VALID" : !isPowered ? "OFF" : validLocation ? "Tilt Exceeded" : "Waiting for GPS",
				headIsValid ? "VALID" : !isPowered ? "OFF" : "Tilt Exceeded",
				pitchIsValid && rollIsValid ? "VALID" : !isPowered ? "OFF" : "Tilt Exceeded",
				lastSentence);
		
	}
		
	/**
	 * The reload fires only for counts strictly above this value, so 60 itself does not trigger
	 * it.
	 */
	private static final int MISMATCH_TSHLD = 60;
	
}
