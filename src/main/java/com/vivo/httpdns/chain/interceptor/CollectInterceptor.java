/*
 * Wraps the optional BaseCollector so DnsCall.execute can report every resolve from its finally
 * block without a null check; the response is null when the resolve threw.
 */
package com.vivo.httpdns.chain.interceptor;

import com.vivo.httpdns.BaseCollector;
import com.vivo.httpdns.response.ResponseCallback;

/**
 * Hands each finished resolve to the collector, when there is one.
 */
public class CollectInterceptor {

    private final BaseCollector collector;

    public CollectInterceptor(BaseCollector collector) {
        this.collector = collector;
    }

    public void intercept(String host, ResponseCallback response) {
        // With a null collector every report is a no-op.
        if (collector != null) {
            collector.collect(host, response);
        }
    }
}
