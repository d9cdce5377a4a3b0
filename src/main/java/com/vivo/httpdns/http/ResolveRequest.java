/*
 * Adds the retry, failed-IP, http-only, extra-query and mode settings, all mutable and read by
 * DnsCall when the call runs; failedIps is used only when retry is true.
 */
package com.vivo.httpdns.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resolve with its mode bits: 2 local resolution, 4 and 8 the HTTP DNS server.
 */
public class ResolveRequest extends DnsRequest {

    private boolean retry;

    private String[] failedIps;

    private boolean httpOnly;

    /**
     * A LinkedHashMap keeps insertion order, which is the order the params appear in the query
     * string.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * 14 is 2 + 4 + 8: the server is tried first, with local lookup as the fallback.
     */
    private int mode = 14;

    public ResolveRequest(String host) {
        super(host);
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public String[] getFailedIps() {
        return failedIps;
    }

    public void setFailedIps(String[] failedIps) {
        this.failedIps = failedIps;
    }

    public boolean isHttpOnly() {
        return httpOnly;
    }

    public void setHttpOnly(boolean httpOnly) {
        this.httpOnly = httpOnly;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
