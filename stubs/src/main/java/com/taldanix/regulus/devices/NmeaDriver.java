// Stand-in for the Regulus runtime's NmeaDriver: a device that hands the NMEA sentences it receives to its subscribers.
package com.taldanix.regulus.devices;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class NmeaDriver extends Device {

    public interface NMEAStringSubscriber {
        void incomingNMEAString(String string, NmeaDriver d);
    }

    private final List<NMEAStringSubscriber> subscribers = new CopyOnWriteArrayList<>();

    public void subscribeToNMEAStrings(NMEAStringSubscriber s) {
        subscribers.add(s);
    }

    public void unsubscribeToNMEAStrings(NMEAStringSubscriber s) {
        subscribers.remove(s);
    }

    /** A sentence as it comes from the serial line. */
    public void receive(String sentence) {
        for (NMEAStringSubscriber s : subscribers) {
            s.incomingNMEAString(sentence, this);
        }
    }
}
