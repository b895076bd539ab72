// Stand-in for the Regulus runtime's CommunicationsManager: prints each outgoing message's bytes in hex instead of sending it.
package com.taldanix.regulus.coms;

import com.taldanix.regulus.services.Service;

public class CommunicationsManager extends Service {

    public boolean outgoingMessage(RegulusMessage message) {
        StringBuilder hex = new StringBuilder();
        for (byte b : message.payload.bytes) {
            hex.append(String.format("%02X", b));
        }
        inform("outgoing", message.type, message.payload.bytes.length, "bytes:", hex);
        return true;
    }
}
