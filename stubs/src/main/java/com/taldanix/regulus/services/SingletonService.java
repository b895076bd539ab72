// Stand-in for the Regulus runtime's SingletonService: a service of which the context holds one.
package com.taldanix.regulus.services;

public abstract class SingletonService extends Service {
}
