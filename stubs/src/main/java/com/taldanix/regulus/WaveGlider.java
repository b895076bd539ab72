// Stand-in for the Regulus runtime's WaveGlider: the vehicle's context, which holds its services and devices,
// creates what is asked of it and fills @Dependency fields.
package com.taldanix.regulus;

import com.taldanix.regulus.services.Service;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.util.Dependency;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class WaveGlider {

    private final List<Object> objects = new CopyOnWriteArrayList<>();

    public WaveGlider() {
        objects.add(this);
    }

    /** The registered object of that type, else a new one, injected and, for a service, started. */
    public <T> T get(Class<T> type) {
        T found = find(type);
        if (found != null) {
            return found;
        }
        synchronized (this) {
            found = find(type);
            if (found == null) {
                found = type.cast(create(type));
                deploy(found);
            }
            return found;
        }
    }

    private <T> T find(Class<T> type) {
        for (Object o : objects) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }

    private Object create(Class<?> type) {
        if (type == TimeService.class) {
            return new TimeService.Default();
        }
        if (type == ScheduledExecutorService.class) {
            return Executors.newScheduledThreadPool(4, r -> {
                Thread t = new Thread(r, "scheduler");
                t.setDaemon(true);
                return t;
            });
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    /** Registers o, fills its @Dependency fields and, for a service, runs init() and start(). */
    public void deploy(Object o) {
        injectDependencies(o);
        if (o instanceof Service) {
            Service s = (Service) o;
            s.init();
            s.setState(s.start());
        }
    }

    public void injectDependencies(Object o) {
        if (!objects.contains(o)) {
            objects.add(o);
        }
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Dependency.class)) {
                    try {
                        f.setAccessible(true);
                        f.set(o, get(f.getType()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("cannot inject " + f, e);
                    }
                }
            }
        }
    }

    public Iterable<Object> registered() {
        return objects;
    }
}
