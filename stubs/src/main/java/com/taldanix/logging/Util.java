// Stand-in for the maker's com.taldanix.logging.Util: turns log message parts into one line.
package com.taldanix.logging;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class Util {

    private Util() {
    }

    /** The parts as text, arrays among them opened, joined by spaces when spaced. */
    public static String msgsToString(boolean spaced, Object... msgs) {
        return Arrays.stream(msgs)
                .map(m -> m instanceof Object[] ? msgsToString(spaced, (Object[]) m) : String.valueOf(m))
                .collect(Collectors.joining(spaced ? " " : ""));
    }
}
