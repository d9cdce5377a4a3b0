/*
 * isEmpty tells whether any address was found, and isInvalid compares the wall clock with
 * expireAt; hosts stays settable while ips and expireAt are fixed.
 */
package com.vivo.httpdns.cache;

/**
 * The IPv4 addresses found for a host, valid until expireAt (ms since the epoch).
 */
public class DnsRecord {

    private String[] hosts;

    private final String[] ips;

    private final long expireAt;

    public DnsRecord(String[] hosts, String[] ips, long expireAt) {
        this.hosts = hosts;
        this.ips = ips;
        this.expireAt = expireAt;
    }

    public String[] getHosts() {
        return hosts;
    }

    public void setHosts(String[] hosts) {
        this.hosts = hosts;
    }

    public String[] getIps() {
        return ips;
    }

    public boolean isEmpty() {
        return ips == null || ips.length == 0;
    }

    public boolean isInvalid() {
        // Because of >=, a record is dead at exactly expireAt, and a ttl of 0 gives a record that
        // is invalid at once.
        return System.currentTimeMillis() >= expireAt;
    }
}
