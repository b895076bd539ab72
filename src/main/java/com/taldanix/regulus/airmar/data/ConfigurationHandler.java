package com.taldanix.regulus.airmar.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

/**
 * Generic configuration handler for Airmar sensors.
 */
public class ConfigurationHandler{
    /**
     * Values are stored with ':' in place of ','. For example, OPTION 1,30 is kept as 1:30.
     */
    private final ConcurrentHashMap<AirmarNmeaEnum, String> configMap
            = new ConcurrentHashMap<>();
    /**
     * A single Matcher is reused, so every method that touches it is synchronized.
     */
    private final Matcher matcher;
    private final String keyGroup;
    private final String valueGroup;
    
    private static final String ADD = "1";
    private static final String DEL = "0";

    public ConfigurationHandler(Matcher matcher, String keyGroup, String valueGroup) {
        this.matcher = matcher;
        this.keyGroup = keyGroup;
        this.valueGroup = valueGroup;
    }
    
    /**
     * Process a configuration command. The command should already pass the pattern.
     * The action is to add/modify, except for mandatory commands which are not deleted.
     * @param command Configuration command passed to device.
     * @return If the configuration matches what was sent, return true. Mismatches
     * or invalid command insertions return false.
     */
    public final synchronized boolean process(String command) {
        // find() does not require the whole command to match, so text after the matched part is
        // ignored.
        if (matcher.reset(command).find()) {
            try {
                String cmd = matcher.group(keyGroup);
                // Throws IllegalArgumentException when the captured ID has no constant; this is
                // caught below and reported as false.
                AirmarNmeaEnum e = AirmarNmeaEnum.valueOf(cmd);
                //process command. add/modify
                if (matcher.group(AirmarWeatherConsts.GRP_ACTION).equals(ADD)) {
                    //can't change frequency of mandatory commands
                    if (e.isMandatory() && !matcher.group(AirmarWeatherConsts.GRP_FREQUENCY).equals(
                            String.valueOf(e.getReqFrequency()))) {
                        // A mandatory sentence only accepts its required frequency, compared as
                        // text, so 010 is rejected where 10 is required.
                        return false;
                    }
                    configMap.put(e, matcher.group(valueGroup).replace(',',
                            AirmarWeatherConsts.COMMA_SUBSTITUTE));
                }
                //delete command
                if (matcher.group(AirmarWeatherConsts.GRP_ACTION).equals(DEL)) {
                    // Mandatory sentences are never removed.
                    if (e.isMandatory()) {
                        return false;
                    } else {
                        configMap.remove(e);
                    }
                }
                //return expected output
                return true;
            //unchecked exceptions from valueOf, group
            }catch(Throwable t) {
                // S and Q commands also end here, because their named groups are null.
                return false;
            }
        }
        //command did not match the pattern
        return false;
    }
    
    /**
     * Process all commands. Add/delete/modify configuration as necessary.
     * @param commands Configuration commands.
     * @return Remaining configurations not processed.
     */
    public final synchronized List<String> processAll(String[] commands) {
        // Rejected commands are kept in input order. Accepted ones have already changed the map.
        List<String> unprocessed = new ArrayList<>();
        for (String arg : commands) {
            if (!process(arg)) {
                unprocessed.add(arg);
            }
        }
        return unprocessed;
    }
    
    /**
     * Clear configuration.
     */
    public final synchronized void clearAll() {
        configMap.clear();
    }
    
    /**
     * Whether or not this handler is empty.
     * @return True for no items, false for some items.
     */
    public final synchronized boolean isEmpty() {
        return configMap.isEmpty();
    }
    
    /**
     * Number of commands supported by handler.
     * @return Number of supported commands.
     */
    public final synchronized int size() {
        return configMap.size();
    }
    
    /**
     * Get all configuration commands.
     * @return Return an array of configuration commands.
     */
    public final String[] getCommands() {
        return getPrefixCommands("");
    }
    
    /**
     * Get all configuration commands, supported by this device.
     * @param prefix Alternate prefix to prepend. Example: PAMTC:EN:<>
     * @return Commands.
     */
    public final synchronized String[] getPrefixCommands(String prefix) {
        if (configMap.isEmpty()) {
            return new String[] {};
        }
        String [] configs = new String [configMap.size()];
        List<AirmarNmeaEnum> commands = new ArrayList<>(configMap.keySet());
        // Enums sort in declaration order, so the output does not depend on map iteration order.
        Collections.sort(commands);
        for(int i=0; i<commands.size(); i++) {
            StringBuilder buff = new StringBuilder();
            // A null or empty prefix adds nothing, which getCommands relies on.
            if (prefix != null && !prefix.isEmpty()) {
                buff.append(prefix);
            }
            buff.append(commands.get(i).getCommand());
            buff.append(AirmarWeatherConsts.COMMA_SUBSTITUTE);
            buff.append(configMap.get(commands.get(i)));
            configs[i] = buff.toString();
        }
        return configs;
    }
}
