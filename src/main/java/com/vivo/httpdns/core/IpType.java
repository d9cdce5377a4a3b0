/*
 * Address families a lookup can ask for; DnsCall builds its cache keys with v4.
 */
package com.vivo.httpdns.core;

public enum IpType {
    v4,
    v6,
    both
}
