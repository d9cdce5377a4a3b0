/*
 * Lets the app exclude chosen hosts from HTTP DNS resolution.
 */
package com.vivo.httpdns;

public interface DegradationFilter {

    /**
     * True when the host must not be resolved through HTTP DNS.
     */
    boolean shouldDegradeHttpDNS(String host);
}
