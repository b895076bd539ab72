// Stand-in for the maker's com.taldanix.util.ObservableObject: a value that tells its listeners of every set.
package com.taldanix.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class ObservableObject<T> {

    public interface Listener<T> {
        void observableChanged(ObservableObject<T> source, T oldValue, T newValue);
    }

    public interface Validator<T> {
        T validate(T oldValue, Object newValue);
    }

    private final T first;
    private final Validator<T> validator;
    private final List<Listener<T>> listeners = new CopyOnWriteArrayList<>();
    private volatile T value;
    private volatile Thread telling;

    public ObservableObject(T value) {
        this(value, null);
    }

    public ObservableObject(T value, Validator<T> validator) {
        this.first = value;
        this.value = value;
        this.validator = validator;
    }

    public T get() {
        return value;
    }

    public T set(T newValue) {
        T oldValue;
        synchronized (this) {
            oldValue = value;
            value = validator == null ? newValue : validator.validate(oldValue, newValue);
        }
        if (telling != Thread.currentThread()) {
            telling = Thread.currentThread();
            try {
                for (Listener<T> l : listeners) {
                    l.observableChanged(this, oldValue, value);
                }
            } finally {
                telling = null;
            }
        }
        return value;
    }

    public void clear() {
        set(first);
    }

    public boolean isTrue() {
        return Boolean.TRUE.equals(value);
    }

    public boolean isFalse() {
        return Boolean.FALSE.equals(value);
    }

    public int intValue() {
        return ((Number) value).intValue();
    }

    public long longValue() {
        return ((Number) value).longValue();
    }

    public float floatValue() {
        return ((Number) value).floatValue();
    }

    public void addListener(Listener<T> l) {
        listeners.add(l);
    }

    // a kept listener is asked whether it equals l, so that an async listener is found as the l it runs
    public void removeListener(Listener<T> l) {
        listeners.removeIf(kept -> kept.equals(l));
    }

    public boolean hasListener(Listener<T> l) {
        return listeners.stream().anyMatch(kept -> kept.equals(l));
    }

    /** A listener that runs l on the executor; it equals l, so it can be found and removed as l. */
    public static <T> Listener<T> async(Executor executor, Listener<T> l) {
        return new Listener<T>() {
            @Override
            public void observableChanged(ObservableObject<T> source, T oldValue, T newValue) {
                executor.execute(() -> l.observableChanged(source, oldValue, newValue));
            }

            @Override
            public boolean equals(Object o) {
                return o == this || o == l;
            }

            @Override
            public int hashCode() {
                return l.hashCode();
            }
        };
    }

    /** Refuses values out of [min, max]; a null bound is open. */
    public static <T extends Comparable<T>> Validator<T> rangeCheckValidator(Class<T> type, T min, boolean minInclusive, T max, boolean maxInclusive) {
        return (oldValue, newValue) -> {
            T v = type.cast(newValue);
            if (min != null && (minInclusive ? v.compareTo(min) < 0 : v.compareTo(min) <= 0)
                    || max != null && (maxInclusive ? v.compareTo(max) > 0 : v.compareTo(max) >= 0)) {
                throw new IllegalArgumentException(v + " is out of range " + (minInclusive ? "[" : "(")
                        + (min == null ? "" : min) + ", " + (max == null ? "" : max) + (maxInclusive ? "]" : ")"));
            }
            return v;
        };
    }
}
