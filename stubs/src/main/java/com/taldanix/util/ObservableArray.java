// Stand-in for the maker's com.taldanix.util.ObservableArray: an observable E[] with element helpers.
package com.taldanix.util;

import java.util.Arrays;

public class ObservableArray<E> extends ObservableObject<E[]> {

    @SafeVarargs
    public ObservableArray(E... elements) {
        super(elements);
    }

    public boolean containsElement(E e) {
        return Arrays.asList(get()).contains(e);
    }

    public synchronized E[] addIfAbsentElement(E e) {
        if (containsElement(e)) {
            return get();
        }
        E[] grown = Arrays.copyOf(get(), get().length + 1);
        grown[grown.length - 1] = e;
        return set(grown);
    }

    public synchronized E[] removeElement(E e) {
        E[] kept = Arrays.stream(get()).filter(x -> !x.equals(e)).toArray(n -> Arrays.copyOf(get(), n));
        return set(kept);
    }
}
