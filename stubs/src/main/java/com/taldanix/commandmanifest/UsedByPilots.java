// Stand-in for the maker's com.taldanix.commandmanifest.UsedByPilots: describes a command for the pilots' manifest.
package com.taldanix.commandmanifest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UsedByPilots {
    String label();

    String tooltip() default "";

    String retValDesc() default "";

    String[] paramLabels() default {};

    boolean expert() default false;

    CommandCategories[] cats() default {};
}
