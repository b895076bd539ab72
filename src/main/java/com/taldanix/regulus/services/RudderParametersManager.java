/*
 * Waits until it holds both a ReganRudder device from the device manager and a thrudder-compatible
 * AMPS domain, then writes the field values for the selected steering option to the rudder port
 * over AMPS and to the ReganRudder through scripting, reading each value back to check it stuck.
 * start registers a device listener, a domain subscriber and a steering listener, and close
 * removes those same stored instances. Whichever of deviceCreated or addedDomain runs second sees
 * the other's value and triggers applyConfiguration. A change of the steering observable also
 * re-applies. readControlledParameters reports current values through the same per-field read
 * paths.
 */
package com.taldanix.regulus.services;

import com.taldanix.commandmanifest.CommandCategories;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.regulus.ConfigurationMap;
import com.taldanix.regulus.FieldConfiguration;
import com.taldanix.regulus.SteeringOption;
import com.taldanix.regulus.Thrudder2ConfigurationMap;
import com.taldanix.regulus.Thrudder3ConfigurationMap;
import com.taldanix.regulus.amps.AMPSDomain;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSPortRudder;
import com.taldanix.regulus.amps.AMPSThrudderUtils;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.DeviceManager;
import com.taldanix.regulus.devices.ReganRudder;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * This service's purpose is to manage specific rudder parameters.
 * It applies sets of values to the Rudder's EE and the ReganRudder, depending on the
 *   selected steering configuration.
 * 
 * Both the rudder in AMPS and the ReganRudder can be toggled, each through its own observable.
 */
@Scriptable(value = RudderParametersManager.RUDDER_PARAMETERS_MANAGER_TAG)
@WGService
public class RudderParametersManager extends Service {
	
	public static final String RUDDER_PARAMETERS_MANAGER_TAG = "rudderParametersManager";
	/**
	 * Appended in place of a value when a read fails; after a parse failure it follows the raw
	 * scripting result.
	 */
	public static final String ERROR_IN_READING = "ERROR_IN_READING, check logs";
	/**
	 * Non-gain script values are divided by this before writing and multiplied after reading. For
	 * example, field value 25 is written as 2.5, and a read of 2.5 is shown as 25.0.
	 */
	public static final float REGAN_RUDDER_MULTIPLIER = 10f;
	
	/**
	 * Status strings returned by applyConfiguration and readControlledParameters; the first four
	 * match the order in which those methods check their preconditions.
	 */
	public static final String RUDDER_NOT_FOUND_MESSAGE = "ReganRudder has not been found yet";
	public static final String THRUDDER_NOT_ENUMERATED_MESSAGE = "Thrudder domain has not enumerated yet";
	public static final String WRONG_DOMAIN_MESSAGE = "Thrudder domain that enumerated was not a supported thrudder";
	public static final String RUDDER_PORT_NOT_FOUND_MESSAGE = "ReganRudder does not yet have an available rudder port";
	public static final String CONFIGURATION_PREVENTS_APPLICATION_MESSAGE = "Current configuration for this plugin is to not set any values. Check Observables.";
	public static final String FAILED_APPLICATION_MESSAGE = "Failed to set all parameters. See logs";
	public static final String SUCCESSFULLY_APPLIED_MESSAGE = "Successfully set all parameters";
	
	/**
	 * Chosen in addedDomain. Thrudder3 is tested first, so a domain compatible with both gets the
	 * Thrudder3 map.
	 */
	protected ConfigurationMap configurations = null;
	
	// What steering configuration will we attempt to apply.
	protected ObservableObject<String> steeringConfiguration = 
			new ObservableObject<String>(SteeringOption.LOW_POWER.name(), (ov, nv) -> {
				// Accepts a SteeringOption, stored by its name, or a String that names an option;
				// any other type throws.
				if (nv instanceof SteeringOption) {
					return ((SteeringOption)nv).name();
				} else if (nv instanceof String) {
					// A string is only validated here; it is stored exactly as passed, not
					// replaced by the option's name.
					SteeringOption nvOption = SteeringOption.getFromName((String) nv);
					if (nvOption == null) {
						throw new IllegalArgumentException("Invalid option " + nv);
					}
					return (String) nv;
				} else {
					throw new IllegalArgumentException("Invalid type " + nv.getClass().toString());
				}
			});
	// Control whether this service should set the ReganRudder values in the Scripting Engine (if the rudder is available)
	protected ObservableObject<Boolean> shouldSetReganRudderValues = 
			new ObservableObject<Boolean>(true);
	// Control whether this service should set the Rudder values in AMPS (if it is available)
	protected ObservableObject<Boolean> shouldSetRudderValues = 
			new ObservableObject<Boolean>(true);
	
	@Dependency
    @StartWhen(ServiceState.Running)
    protected AMPSManager ampsManager;
    
    @Dependency
    @StartWhen(ServiceState.Running)
    protected DeviceManager deviceManager;
    
    @Dependency
    @StartWhen(ServiceState.Running)
    protected ScriptingService scripting;
    
    /**
     * Each is filled by its callback and read without locks in applyConfiguration and
     * readControlledParameters.
     */
    protected final AtomicReference<ReganRudder> rudderReference = new AtomicReference<>(null);
    protected final AtomicReference<AMPSDomain> thrudderDomain = new AtomicReference<>(null);
    
    // Kept so that the very listeners that were added are the ones removed
    private final DeviceManager.DeviceCreationListener deviceCreationListener = this::deviceCreated;
    private final Consumer<AMPSDomain> domainSubscriber = this::addedDomain;
    private final ObservableObject.Listener<String> steeringListener = this::steeringConfigurationListener;
    
    @Override
    public void init() {
    	setTag(RUDDER_PARAMETERS_MANAGER_TAG);
    	
    	// The fields are reassigned to what getObservable returns for these names, with the
    	// defaults passed in. start then attaches its listener to the returned object, so init has
    	// to run before start.
    	steeringConfiguration = getObservable("steeringConfiguration", steeringConfiguration);
    	shouldSetReganRudderValues = getObservable("shouldSetReganRudderValues", shouldSetReganRudderValues);
    	shouldSetRudderValues = getObservable("shouldSetRudderValues", shouldSetRudderValues);
    }
    
    @Override
    public ServiceState start() {
    	// The stored listener instances are used so that close can remove exactly these
    	// registrations.
    	deviceManager.addDeviceCreationListener(deviceCreationListener);
    	ampsManager.subscribeToAddedDomains(domainSubscriber);
    	
    	steeringConfiguration.addListener(steeringListener);
    	
    	return ServiceState.Happy;
    }
    
    @Override
	public void close() {
		// The state is set to Dead before unregistering, and super.close runs even if a removal
		// throws.
		setState(ServiceState.Dead);
		try
        {
        	deviceManager.removeDeviceCreationListener(deviceCreationListener);
        	ampsManager.unsubscribeToAddedDomains(domainSubscriber);
        	
        	steeringConfiguration.removeListener(steeringListener);
        }
        finally
        {
            super.close();
        }
	}
    
    @Override
    public Map<String, Object> getStatusRecord() {
    	Map<String, Object> retval = super.getStatusRecord();
    	retval.put("steeringConfiguration", steeringConfiguration.get());
    	return retval;
    }
    
    @Override
    protected boolean includeInfoInStatusRecord() {
        return false;
    }
    
    /**
     * Locks are taken in the order thrudderDomain, then rudderReference, the same order
     * addedDomain uses. This means the two callbacks cannot deadlock, and the later one sees the
     * earlier one's value and applies.
     */
    private void deviceCreated(Device d) {
    	if (d instanceof ReganRudder) {
    		synchronized(thrudderDomain) {
    			synchronized(rudderReference) {
    				rudderReference.set((ReganRudder) d);
            		// The listener unregisters itself, so later ReganRudder devices are not meant
            		// to replace the stored one.
            		deviceManager.removeDeviceCreationListener(deviceCreationListener);
    				if (thrudderDomain.get() != null) {
    					applyConfiguration();
    				}
    			}
    		}
    	}
    }
    
    /**
     * Domains that are not thrudder-compatible are ignored. A domain is stored only after a
     * configuration map exists.
     */
    private void addedDomain(AMPSDomain domain) {
        if (AMPSThrudderUtils.isThrudderCompatible(domain)) {
        	if (AMPSThrudderUtils.thrudder3Compatible(domain)) {
        		configurations = new Thrudder3ConfigurationMap();
        	} else if (AMPSThrudderUtils.thrudder2Compatible(domain)) {
        		configurations = new Thrudder2ConfigurationMap();
        	}
        	
        	if (configurations != null) {
        		synchronized(thrudderDomain) {
        			synchronized(rudderReference) {
        				thrudderDomain.set(domain);
                		if (rudderReference.get() != null) {
                			applyConfiguration();
                		}
        			}
        		}
        	}
        }
    }
    
    /**
     * Re-applies only when the value actually changes. The status string from applyConfiguration
     * is discarded, so a missing rudder or domain just yields an unused message.
     */
    private void steeringConfigurationListener(ObservableObject<String> source, String ov, String nv) {
    	if (!ov.equals(nv)) {
    		applyConfiguration();
    	}
    }
    
    @UsedByPilots(
    		label = "Set ReganRudder Values",
    		tooltip = "Set to false to disable setting of ReganRudder observables",
    		retValDesc = "The value that is in the observable after it was set",
    		paramLabels = "True if values should be set, false otherwise",
    		expert = true
            )
    public boolean setShouldSetReganRudderValues(boolean should) {
    	// Returns what the observable holds after the set, rather than echoing the argument.
    	shouldSetReganRudderValues.set(should);
    	return shouldSetReganRudderValues.get();
    }
    
    @UsedByPilots(
    		label = "View if ReganRudder Values will be set",
    		tooltip = "View if ReganRudder's observables will be set",
    		retValDesc = "True if values will be set, false otherwise"
            )
    public boolean getShouldSetReganRudderValues() {
    	return shouldSetReganRudderValues.get();
    }
    
    @UsedByPilots(
    		label = "Set Rudder Values",
    		tooltip = "Set to false if values should not be written to the rudder",
    		retValDesc = "The value that is in the observable after it was set",
    		paramLabels = "True if the values should be set, false otherwise",
    		expert = true
            )
    public boolean setShouldSetRudderValues(boolean should) {
    	shouldSetRudderValues.set(should);
    	return shouldSetRudderValues.get();
    }
    
    @UsedByPilots(
    		label = "View if Rudder Values will be set",
    		tooltip = "View if values will be written to the rudder",
    		retValDesc = "True if values will be set, false otherwise"
            )
    public boolean getShouldSetRudderValues() {
    	return shouldSetRudderValues.get();
    }
    
    @UsedByPilots(
    		label = "View Values",
    		tooltip = "Reads from the rudder and ReganRudder all the values this plugin controls",
    		retValDesc = "The current values of the parameters this plugin controls"
            )
    public String readControlledParameters() {
    	// Runs the same precondition checks, in the same order, as applyConfiguration and returns
    	// the matching message instead of throwing.
    	if (rudderReference.get() == null) {
    		return RUDDER_NOT_FOUND_MESSAGE;
    	}
    	
    	if (thrudderDomain.get() == null) {
    		return THRUDDER_NOT_ENUMERATED_MESSAGE;
    	}
    	
    	if (!AMPSThrudderUtils.thrudder3Compatible(thrudderDomain.get()) &&
    			!AMPSThrudderUtils.thrudder2Compatible(thrudderDomain.get())) {
    		return WRONG_DOMAIN_MESSAGE;
    	}
    	
    	StringBuilder sb = new StringBuilder();
    	
    	AMPSPortRudder rudderPort = rudderReference.get().getPort();
    	if (rudderPort != null && rudderPort.IsAvailable()) {
    		// Rudder EE values
    		FieldConfiguration[] confToApply = configurations.get(SteeringOption.getFromName(steeringConfiguration.get()));
    		// Each field produces one output line: its toString, then the ReganRudder value if it
    		// has a script, then the rudder value if it has a field.
    		for (FieldConfiguration fieldConf : confToApply) {
    			sb.append(fieldConf.toString());
    			// Get values in ReganRudder
				if (fieldConf.getScript() != null) {
	    			try {
	    				sb.append(", ReganRudder's actual value is ");
	    				// Waits the scripting rate limit before each read so consecutive scripting
	    				// calls are spaced out.
	    				Thread.sleep(scripting.getScriptingRateLimit().getMilliseconds());
	    				String displayValue = ERROR_IN_READING;
	    				// The getter call is built from the setter name by replacing every "set"
	    				// with "get" and appending "()". For example, "setFoo" becomes "getFoo()".
	    				String scriptingResult = scripting.evalThrowing(fieldConf.getScript().replace("set", "get") + "()");
	    				try {
	    					// Gain scripts are shown as read. Other scripts are scaled back up, so
	    					// a read of "2.5" is shown as "25.0".
	    					if (fieldConf.getScript() != null && fieldConf.getScript().toLowerCase().contains("gain")) {
	    						displayValue = Float.toString(Float.parseFloat(scriptingResult));
	    					} else {
	    						displayValue = Float.toString(Float.parseFloat(scriptingResult) * REGAN_RUDDER_MULTIPLIER); // Undo the division applied when writing
	    					}
	    				} catch (NumberFormatException nfe) {
	    					// On a parse failure, the raw result is shown followed by
	    					// ERROR_IN_READING.
	    					displayValue = scriptingResult + " " + displayValue;
	    					warn("Parsing scripting result", scriptingResult, "threw error", nfe);
	    				}
	    				sb.append(displayValue);
	    			} catch (IOException | InterruptedException t) {
	    				warn(fieldConf.getScript(), "failed with error", t);
	    				sb.append(ERROR_IN_READING);
	    				// Restores the interrupt flag. Unlike applyConfiguration, reading then
	    				// continues with the next field.
	    				if (t instanceof InterruptedException) {
	    					Thread.currentThread().interrupt();
	    				}
	    			}
				}
				// Get values in rudder
				if (fieldConf.getField() != null) {
					sb.append(", Rudder's actual value is ");
					// Read the current value back from the Rudder
					try {
						// Reads one word at the field's address; getDisplayValue then reinterprets
						// it for Float fields.
						int[] valueInRudder = ampsManager.portDumpNCData(thrudderDomain.get().GetDomainName(), rudderPort.GetModuleAddress(), rudderPort.GetPortAddress(), fieldConf.getField().getValue(), 1); // Read field
						sb.append(getDisplayValue(fieldConf, valueInRudder));
					} catch (Exception ex) { 
						severe("Reading value in rudder threw exception", ex);
						sb.append(ERROR_IN_READING);
					}
				}
				sb.append("\n");
    		}
    		
    	} else {
    		// Reached when the ReganRudder has no port or the port is not available.
    		return RUDDER_PORT_NOT_FOUND_MESSAGE;
    	}
    	
    	return sb.toString();
    }
    
    @Override
    @UsedByPilots(
            label = "Status",
            tooltip = "Information about this rudder defender's state",
            cats = CommandCategories.Status
            )
    public String getInfoString() {
        final StringBuilder sb = new StringBuilder(super.getInfoString());
        sb.append("steeringConfiguration=").append(steeringConfiguration.get());
        return sb.toString();
    }
    
    @UsedByPilots(
            label = "Change Steering Configuration",
            tooltip = "Possible options are LOW_POWER, or PROPORTIONAL",
            paramLabels = "LOW_POWER or PROPORTIONAL",
            retValDesc = "The value that is in the observable after it was set",
            expert = true
            )
    public String setSteeringConfig(String newValue) {
    	steeringConfiguration.set(newValue);
    	return steeringConfiguration.get();
    }
    
    @UsedByPilots(
            label = "Apply Selected Configuration",
            tooltip = "Writes to Regan Rudder and Thrudder depending on observable configuration",
            retValDesc = "Information about the attempt to apply the configuration"
            )
    public String applyConfiguration() {
    	// Preconditions are checked in a fixed order, and the first one that fails decides the
    	// returned message.
    	if (rudderReference.get() == null) {
    		return RUDDER_NOT_FOUND_MESSAGE;
    	}
    	
    	if (thrudderDomain.get() == null) {
    		return THRUDDER_NOT_ENUMERATED_MESSAGE;
    	}
    	
    	if (!AMPSThrudderUtils.thrudder3Compatible(thrudderDomain.get()) &&
    			!AMPSThrudderUtils.thrudder2Compatible(thrudderDomain.get())) {
    		return WRONG_DOMAIN_MESSAGE;
    	}
    	
    	AMPSPortRudder rudderPort = rudderReference.get().getPort();
    	if (rudderPort != null && rudderPort.IsAvailable()) {
    		// With both toggles false, nothing is written and the configuration-prevents message
    		// is returned.
    		if (shouldSetReganRudderValues.get() || shouldSetRudderValues.get()) {
    			boolean hadFailure = false;
    			
    			inform("Applying", steeringConfiguration.get(), "configuration to both ReganRudder and Thrudder");
    			
    			// The stored name is mapped back to its SteeringOption to select the field set for
    			// the current map.
    			FieldConfiguration[] confToApply = configurations.get(SteeringOption.getFromName(steeringConfiguration.get()));
    			for (FieldConfiguration fieldConf : confToApply) {
    				
    				inform(fieldConf.toString());
    				// Scripting engine sets
    				if (shouldSetReganRudderValues.get() && fieldConf.getScript() != null) {
    					try {
    						String valueToWrite = getScriptValueToWrite(fieldConf);
    		    			// For example, script "setX" with value "2.5" evaluates "setX(2.5)".
    		    			scripting.evalThrowing(fieldConf.getScript() + "(" + valueToWrite + ")");
    		    			Thread.sleep(scripting.getScriptingRateLimit().getMilliseconds());
    		    			// Read back and make sure the value stuck
    		    			String observableValue = scripting.evalThrowing(fieldConf.getScript().replace("set", "get") + "()");
    		    			// A boolean read back matches a nonzero (true) or zero (false) write
    		    			if (!observableValue.equals(valueToWrite) &&
    	    					!(observableValue.equals("true") && Double.parseDouble(valueToWrite) != 0) && 
    	    					!(observableValue.equals("false") && Double.parseDouble(valueToWrite) == 0)) {
    		    				// The comparison is on strings, so "2.5" read as "2.50" counts as
    		    				// a mismatch. A write of "1.0" read back as "true" passes through
    		    				// the nonzero rule.
    		    				severe("ReganRudder value did not stick! Wrote", valueToWrite, "then read", observableValue, "for script", fieldConf.getScript());
    		    				hadFailure = true;
    		    			}
    		    			// The second wait spaces this read from the next field's write.
    		    			Thread.sleep(scripting.getScriptingRateLimit().getMilliseconds());
    					} catch (IOException | InterruptedException t) {
    						warn(fieldConf.getScript(), "failed with error", t);
    						hadFailure = true;
    						// On interrupt, the remaining fields are skipped. hadFailure is
    						// already set, so the failure message is returned.
    						if (t instanceof InterruptedException) {
    							Thread.currentThread().interrupt();
    							break;
    						}
    					}
    				}
    				// Rudder EE sets
    				if (shouldSetRudderValues.get() && fieldConf.getField() != null) {
    					// Float fields use the float write. Every other type is cast to Integer.
    					if (fieldConf.getField().getType() == Float.class) {
    						ampsManager.writePortFieldFloat(thrudderDomain.get().GetDomainName(), rudderPort.GetModuleAddress(), rudderPort.GetPortAddress(), fieldConf.getField().getValue(), (Float) fieldConf.getValue());
    					} else {
    						// Assume int
    						ampsManager.writePortField(thrudderDomain.get().GetDomainName(), rudderPort.GetModuleAddress(), rudderPort.GetPortAddress(), fieldConf.getField().getValue(), (Integer) fieldConf.getValue());
    					}
    					
    					// This stays null if the read throws, which is then reported as a failure
    					// with INVALID_VALUE shown.
    					int[] valueInRudder = null;
    					try {
    						valueInRudder = ampsManager.portDumpNCData(thrudderDomain.get().GetDomainName(), rudderPort.GetModuleAddress(), rudderPort.GetPortAddress(), fieldConf.getField().getValue(), 1); // Read field
    					} catch (Exception ex) { 
    						severe("Reading value in rudder threw exception", ex);
    					}
    					// A missing, wrong-length or mismatching read flags a failure, but the
    					// loop carries on with the remaining fields.
    					if (valueInRudder == null || valueInRudder.length != 1 || !smartComparison(fieldConf, valueInRudder[0])) {
    						severe("Rudder EE value did not stick! Wrote", fieldConf.getValue(), "then read", getDisplayValue(fieldConf, valueInRudder), "for field", fieldConf.getField().name());
    						hadFailure = true;
    					}
    				}
    			}
    			// Only one summary string is returned; per-field details go to the logs.
    			if (hadFailure) {
    				return FAILED_APPLICATION_MESSAGE;
    			} else {
    				return SUCCESSFULLY_APPLIED_MESSAGE;
    			}
    		} else {
    			return CONFIGURATION_PREVENTS_APPLICATION_MESSAGE;
    		}
    	} else {
    		return RUDDER_PORT_NOT_FOUND_MESSAGE;
    	}
    }
    
    /**
     * A non-null, non-Integer field writes the float value; otherwise the integer part is written.
     * Results are divided by 10 unless the script name contains "gain". For example, float field
     * 25 gives "2.5", gain value 3 gives "3.0", and a script-only entry with value 12.7 gives
     * "1.2".
     */
    protected String getScriptValueToWrite(FieldConfiguration fieldConf) {
    	Double retval;
    	if (fieldConf.getField() != null && fieldConf.getField().getType() != Integer.class) {
			// Widening float to double keeps float rounding; for example, 0.1f becomes
			// 0.10000000149011612.
			retval = new Double(fieldConf.getValue().floatValue());
		} else {
			retval = Double.valueOf(Integer.toString(fieldConf.getValue().intValue()));
		}
    	// Gain values are written as they are; all other values are divided by the ReganRudder multiplier
    	if (fieldConf.getScript() != null && fieldConf.getScript().toLowerCase().contains("gain")) {
    		return Double.toString(retval);
    	}
    	return Double.toString(retval / REGAN_RUDDER_MULTIPLIER);
    }
    
    /**
     * Uses exact equality. For non-Integer fields, the read int is treated as raw float bits; for
     * example, value 1.5 matches a read of 0x3FC00000.
     */
    protected boolean smartComparison(FieldConfiguration fieldConf, int val) {
    	// Non-integer fields hold the raw bits of a float
    	if (fieldConf.getField() != null && fieldConf.getField().getType() != Integer.class) {
    		return fieldConf.getValue().floatValue() == Float.intBitsToFloat(val);
    	}
    	return fieldConf.getValue().intValue() == val;
    }
    
    /**
     * Guards against a failed read (null) or a read that returned the wrong number of words.
     */
    protected String getDisplayValue(FieldConfiguration fieldConf, int[] val) {
    	if (val == null || val.length != 1) {
    		return "INVALID_VALUE";
    	}
    	return getDisplayValue(fieldConf, val[0]);
    }
    
    protected String getDisplayValue(FieldConfiguration fieldConf, int val) {
    	// Only Float fields have their bits reinterpreted; for example, 1069547520 is shown as 1.5
    	// for a Float field and as 1069547520 otherwise.
    	Number retNum = val; // Assume integer first
    	// Float fields hold the raw bits of a float
    	if (fieldConf.getField() != null && fieldConf.getField().getType() == Float.class) {
    		retNum = Float.intBitsToFloat(val);
    	}
    	
    	return retNum.toString();
    }
}
