/*
 * The value handed back to the app. It is built from a cached DnsRecord or from a host and an IP
 * array, and its code and message are then set through chaining setters.
 */
package com.vivo.httpdns;

import com.vivo.httpdns.cache.DnsRecord;

/**
 * What a resolve gives the app: the host, its IPs (empty when none were found), a code (0 on
 * success) and a message.
 */
public class DnsResult {

    private final String host;

    private final String[] ips;

    /**
     * Stays 0, the success code, unless setCode is called.
     */
    private int code;

    private String msg;

    /**
     * Takes the record's first host, or null when hosts is null or empty, and the record's IP
     * array itself.
     */
    public DnsResult(DnsRecord record) {
        this(record.getHosts() == null || record.getHosts().length == 0 ? null : record.getHosts()[0],
                record.getIps());
    }

    public DnsResult(String host, String[] ips) {
        this.host = host;
        this.ips = ips;
    }

    /**
     * The result of a resolve that did not run: not initialized, intercepted, mode unavailable or
     * an I/O error.
     */
    public static DnsResult empty(String host) {
        return new DnsResult(host, new String[0]).setCode(-1).setMsg("request dns failed!");
    }

    public DnsResult setCode(int code) {
        this.code = code;
        return this;
    }

    public DnsResult setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public String getHost() {
        return host;
    }

    public String[] getIps() {
        return ips;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
