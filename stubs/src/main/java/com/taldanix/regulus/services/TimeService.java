// Stand-in for the Regulus runtime's TimeService: the vehicle's clock.
package com.taldanix.regulus.services;

public interface TimeService {

    long currentTimeMillis();

    long nanoTime();

    /** The wall clock. */
    class Default extends Service implements TimeService {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public long nanoTime() {
            return System.nanoTime();
        }
    }
}
