/*
 * Blocking system lookup that keeps the IPv4 results in the order the resolver returned them;
 * DnsCall uses it for local resolution and for the local fallback.
 */
package com.vivo.httpdns.resolver;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Local resolution through the system resolver, IPv4 addresses only.
 */
public class HostResolver {

    /**
     * An unknown host gives no IPs.
     */
    public String[] resolve(String host) {
        List<String> ips = new ArrayList<>();
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                // IPv6 addresses are dropped, so an IPv6-only host gives an empty array and
                // DnsCall reports code 5.
                if (address instanceof Inet4Address) {
                    ips.add(address.getHostAddress());
                }
            }
        } catch (UnknownHostException ignored) {
        }
        return ips.toArray(new String[0]);
    }
}
