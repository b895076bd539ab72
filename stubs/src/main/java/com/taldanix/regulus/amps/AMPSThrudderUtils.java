// Stand-in for the Regulus runtime's AMPSThrudderUtils: tells a thrudder domain, and its version, by its short description.
package com.taldanix.regulus.amps;

public final class AMPSThrudderUtils {

    private AMPSThrudderUtils() {
    }

    public static boolean isThrudderCompatible(AMPSDomain domain) {
        return thrudder2Compatible(domain) || thrudder3Compatible(domain);
    }

    public static boolean thrudder2Compatible(AMPSDomain domain) {
        return "Thrudder2".equals(domain.GetDomainShortDescription());
    }

    public static boolean thrudder3Compatible(AMPSDomain domain) {
        return "Thrudder3".equals(domain.GetDomainShortDescription());
    }
}
