// Stand-in for the Regulus runtime's WGService annotation: marks a deployable service.
package com.taldanix.regulus.services;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WGService {
    Class<?>[] startAfter() default {};
}
