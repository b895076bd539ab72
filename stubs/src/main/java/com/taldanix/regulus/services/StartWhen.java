// Stand-in for the Regulus runtime's StartWhen annotation; the stand-in context starts every dependency before its user.
package com.taldanix.regulus.services;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StartWhen {
    ServiceState value();
}
