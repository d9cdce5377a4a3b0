/*
 * Base request holding the host and the localOnly flag; when the flag is set, DnsCall.resolve
 * skips the server whatever the mode.
 */
package com.vivo.httpdns.http;

public class DnsRequest {

    private final String host;

    private boolean localOnly;

    public DnsRequest(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }

    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }
}
