// Stand-in for the Regulus runtime's HeadingProvider: a source of headings with a quality.
package com.taldanix.regulus.services;

import com.taldanix.util.ObservableObject;

public interface HeadingProvider {

    ObservableObject<Heading> getHeading();

    int getQuality();

    long getTime();

    ObservableObject<Heading> getQualifiedObservable();
}
