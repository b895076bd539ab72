// Stand-in for the Regulus runtime's Port_0x6000_0006: the fields of the Thrudder 3 rudder port that the
// steering configurations set, each with its field number and the type its value is kept in.
package com.taldanix.regulus.amps;

public final class Port_0x6000_0006 {

    private Port_0x6000_0006() {
    }

    public enum Field {
        MANUAL_TRIM(7, Integer.class),
        WATCHDOG_HEADING(15, Integer.class),
        WATCHDOG_POSITION(16, Integer.class),
        GAIN(28, Integer.class),
        TIMEBASE(29, Integer.class),
        DEADBAND(30, Integer.class),
        GOAL(31, Integer.class),
        RDRMAX(32, Integer.class),
        RDRMIN(33, Integer.class),
        MAX_ZERO_RUDDER(36, Integer.class),
        TURN_RATE_TIME(39, Integer.class),
        TARGET_TURN_RATE(40, Integer.class),
        ALGORITHM_SELECT(43, Integer.class),
        PWM_FREQUENCY(106, Integer.class),
        ZERO_RATE_GAIN_GN(107, Float.class),
        MIN_DEFL_RATE_GAIN_GS(108, Float.class),
        MAX_DEFL_RATE_GAIN_GF(109, Float.class),
        FIN_DEFL_RATE_GAIN_GE(110, Float.class),
        DES_HDG_TURN_RATE(111, Float.class),
        TARGET_TURN_RATE_TOO_SLOW_DIVISOR(112, Float.class),
        TARGET_TURN_RATE_TOO_FAST_MULTIPLIER(113, Float.class),
        SENTRAL_FILTER_ALPHA(114, Float.class),
        WINDOW_SIZE(115, Integer.class),
        ENABLE_FILTER(116, Integer.class);

        private final int value;
        private final Class<?> type;

        Field(int value, Class<?> type) {
            this.value = value;
            this.type = type;
        }

        public int getValue() {
            return value;
        }

        public Class<?> getType() {
            return type;
        }
    }
}
