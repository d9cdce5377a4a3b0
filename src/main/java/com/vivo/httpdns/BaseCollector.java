/*
 * Stats hook the app hands to a dispatcher: init gives it the context, the current Config and the
 * HostResolver, and collect then receives each resolve that DnsCall.execute finishes, by way of
 * CollectInterceptor.
 */
package com.vivo.httpdns;

import android.content.Context;

import com.vivo.httpdns.config.Config;
import com.vivo.httpdns.resolver.HostResolver;
import com.vivo.httpdns.response.ResponseCallback;

/**
 * Stats collector handed in by the app.
 */
public abstract class BaseCollector {

    public abstract void init(Context context, Config config, HostResolver hostResolver);

    /**
     * Called once per finished resolve; response is null when the resolve failed with an I/O
     * error.
     */
    public abstract void collect(String host, ResponseCallback response);
}
