// Stand-in for the Regulus runtime's Scriptable annotation: the name a service has in the scripting engine.
package com.taldanix.regulus.services;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Scriptable {
    String value();
}
