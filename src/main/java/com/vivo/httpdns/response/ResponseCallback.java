/*
 * Immutable result of DnsCall.resolve. The record is always non-null when DnsCall builds it, and
 * the code is 0 for a cache hit or a local lookup that found addresses, 5 for an empty local
 * lookup, or otherwise the server's own code.
 */
package com.vivo.httpdns.response;

import com.vivo.httpdns.cache.DnsRecord;

/**
 * The outcome of one resolve: the record (empty when no IPs were found), a code and a message.
 */
public class ResponseCallback {

    private final DnsRecord record;

    private final int code;

    private final String msg;

    public ResponseCallback(DnsRecord record, int code, String msg) {
        this.record = record;
        this.code = code;
        this.msg = msg;
    }

    public DnsRecord getRecord() {
        return record;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
