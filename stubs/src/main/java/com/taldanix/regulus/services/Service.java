// Stand-in for the Regulus runtime's Service: the base of every plug-in, device and host service.
package com.taldanix.regulus.services;

import com.taldanix.regulus.WaveGlider;
import com.taldanix.regulus.logging.Log;
import com.taldanix.util.Dependency;
import com.taldanix.util.ObservableObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Service {

    @Dependency
    protected WaveGlider context;

    private String tag;
    private volatile ServiceState state = ServiceState.Initialized;
    private final ObservableObject<Boolean> enabled = new ObservableObject<>(true);
    private volatile boolean verbose;

    public void init() {
    }

    public ServiceState start() {
        return ServiceState.Happy;
    }

    public void close() {
        if (state.stage != ServiceState.Stage.Terminal) {
            state = ServiceState.Dead;
        }
    }

    public void undeploy() {
        close();
    }

    /** The tag: by default the class's simple name with a small first letter. */
    public String getTag() {
        if (tag == null) {
            Class<?> c = getClass();
            while (c.getSimpleName().isEmpty()) {
                c = c.getSuperclass();
            }
            tag = Character.toLowerCase(c.getSimpleName().charAt(0)) + c.getSimpleName().substring(1);
        }
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public ServiceState getState() {
        return state;
    }

    public void setState(ServiceState newState) {
        if (newState != ServiceState.Unchanged) {
            state = newState;
        }
    }

    public void setStateAsync(ServiceState newState) {
        setState(newState);
    }

    public ObservableObject<Boolean> enabled() {
        return enabled;
    }

    public void setEnabled(boolean on) {
        enabled.set(on);
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean on) {
        verbose = on;
    }

    /** The stand-in persists nothing: the observable is used as it is. */
    public <O extends ObservableObject<?>> O getObservable(String name, O observable) {
        return observable;
    }

    public <O extends ObservableObject<?>> O getObservable(String name, O observable, String description) {
        return observable;
    }

    public <T> T get(Class<T> type) {
        return context.get(type);
    }

    public Map<String, Object> getParameters() {
        return new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Map<String, Object> parameters, String key, T dflt) {
        return parameters.containsKey(key) ? (T) parameters.get(key) : dflt;
    }

    public Map<String, Object> getStatusRecord() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("tag", getTag());
        status.put("state", state);
        if (includeInfoInStatusRecord()) {
            status.put("info", getInfoString());
        }
        return status;
    }

    protected boolean includeInfoInStatusRecord() {
        return true;
    }

    public String getInfoString() {
        return "state=" + state + ", ";
    }

    public void note(Object... msgs) {
        if (verbose) {
            write(Log.Level.Informative, msgs);
        }
    }

    public void inform(Object... msgs) {
        write(Log.Level.Informative, msgs);
    }

    public void warn(Object... msgs) {
        write(Log.Level.Warning, msgs);
    }

    public void severe(Object... msgs) {
        write(Log.Level.Severe, msgs);
    }

    private void write(Log.Level level, Object[] msgs) {
        if (context != null) {
            context.get(Log.class).write(getTag(), level, msgs);
        }
    }

    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    @Override
    public String toString() {
        return getTag();
    }
}
