/*
 * Fills the dispatcher's package-visible fields in a fixed order in which each step relies on the
 * ones before: the HTTP client wraps the resolver, the config load needs the client, and the
 * completed state is written last.
 */
package com.vivo.httpdns.core;

import android.content.Context;

import com.vivo.httpdns.cache.DnsCacheRepository;
import com.vivo.httpdns.http.DnsHttpClient;
import com.vivo.httpdns.resolver.HostResolver;
import com.vivo.httpdns.util.NetworkUtils;

/**
 * Builds a dispatcher's parts off the caller's thread, then marks the SDK ready.
 */
class InitTask extends NamedTask {

    private final DnsDispatcher dispatcher;

    private final Context context;

    InitTask(DnsDispatcher dispatcher, String format, Object[] args, Context context) {
        super(format, args);
        this.dispatcher = dispatcher;
        this.context = context;
    }

    @Override
    protected void execute() {
        dispatcher.hostResolver = new HostResolver();
        // Must come after the resolver line, because the client keeps the resolver it is given for
        // local lookups.
        dispatcher.httpRequester = new DnsHttpClient(dispatcher.options.getServerUrl(), dispatcher.hostResolver);
        dispatcher.cacheRepository = new DnsCacheRepository();
        NetworkUtils.refreshNetworkType(context);
        NetworkUtils.refreshNetworkName(context, dispatcher.options.getNetworkName());
        // load fetches through dispatcher.getHttpRequester(), so it runs only after httpRequester
        // has been set above.
        dispatcher.configManager.load();
        dispatcher.setCollector(dispatcher.collector);
        // Set last, so a COMPLETED state means every part above is in place.
        dispatcher.state = DnsDispatcher.SdkState.STATE_CODE_COMPLETED;
    }
}
