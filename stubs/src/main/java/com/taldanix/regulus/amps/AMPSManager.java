// Stand-in for the Regulus runtime's AMPSManager: the AMPS bus, whose port fields are kept in memory.
package com.taldanix.regulus.amps;

import com.taldanix.regulus.services.Service;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class AMPSManager extends Service {

    private final List<AMPSDomain> domains = new CopyOnWriteArrayList<>();
    private final List<Consumer<AMPSDomain>> subscribers = new CopyOnWriteArrayList<>();

    public void addDomain(AMPSDomain domain) {
        domains.add(domain);
        subscribers.forEach(s -> s.accept(domain));
    }

    /** The new subscriber is first told of every domain there is already. */
    public void subscribeToAddedDomains(Consumer<AMPSDomain> subscriber) {
        subscribers.add(subscriber);
        domains.forEach(subscriber);
    }

    public void unsubscribeToAddedDomains(Consumer<AMPSDomain> subscriber) {
        subscribers.remove(subscriber);
    }

    public AMPSDomain getThrudderDomain() {
        return domains.stream().filter(AMPSThrudderUtils::isThrudderCompatible).findFirst().orElse(null);
    }

    public void writePortField(String domain, int module, int port, int field, int value) {
        port(domain, module, port).fields[field] = value;
    }

    public void writePortFieldFloat(String domain, int module, int port, int field, float value) {
        writePortField(domain, module, port, field, Float.floatToIntBits(value));
    }

    public int[] portDumpNCData(String domain, int module, int port, int field, int count) {
        return Arrays.copyOfRange(port(domain, module, port).fields, field, field + count);
    }

    public String portDump(String domain, int module, int port, int field, int count) {
        return "Hex:" + Arrays.stream(portDumpNCData(domain, module, port, field, count))
                .mapToObj(v -> String.format("%X", v)).collect(Collectors.joining(" "));
    }

    /** The port of a domain found by its name or short description. */
    private AMPSPort port(String domain, int module, int port) {
        for (AMPSDomain d : domains) {
            if (domain.equals(d.GetDomainName()) || domain.equals(d.GetDomainShortDescription())) {
                return d.GetModule(module).GetPort(port);
            }
        }
        throw new IllegalArgumentException("No AMPS domain " + domain);
    }
}
