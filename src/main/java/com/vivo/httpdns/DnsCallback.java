/*
 * Typed Callback whose default succeed(String[]) does nothing, so an implementer writes only
 * succeed(T) and failed.
 */
package com.vivo.httpdns;

/**
 * A callback that receives a whole result. The dispatcher reports to it through succeed(T), so the
 * IP-array form is never called on it.
 */
public interface DnsCallback<T> extends Callback {

    void succeed(T result);

    @Override
    default void succeed(String[] ips) {
    }
}
