// Stand-in for the Regulus runtime's NavMenu annotation: where a page stands in the web menu.
package com.taldanix.regulus.web;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NavMenu {
    String value();
}
