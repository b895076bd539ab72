// Stand-in for the Regulus runtime's wgms ByteMessage: a message that is a run of bytes.
package com.taldanix.regulus.coms.wgms.messages;

public interface ByteMessage {

    int size();
}
