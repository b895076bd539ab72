// Stand-in for the Regulus runtime's LocationProvider: something that knows where the vehicle is.
package com.taldanix.regulus.services;

import com.taldanix.math.LLT;
import com.taldanix.util.ObservableObject;

public interface LocationProvider {
    ObservableObject<LLT> getLocation();
}
