/*
 * Keeps one DnsDispatcher per package name and forwards each HttpDnsService call to the dispatcher
 * for the given package. init takes the key from the options, or from the context's own package
 * when the options give none, and creates and registers a dispatcher only for a key not seen
 * before. Lookups fall back to a shared default dispatcher when no context has been stored or the
 * package is unknown; this class never initializes that dispatcher, so calls to it take the
 * not-init path and do not throw. The context from the most recent init is kept and is used to
 * resolve an empty package name.
 */
package com.vivo.httpdns.core;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.httpdns.BaseCollector;
import com.vivo.httpdns.Callback;
import com.vivo.httpdns.ConfigOptions;
import com.vivo.httpdns.DegradationFilter;
import com.vivo.httpdns.DnsCallback;
import com.vivo.httpdns.DnsResult;
import com.vivo.httpdns.log.Logger;
import com.vivo.httpdns.test.ApiInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HttpDnsServiceImpl implements HttpDnsService {

    private static final String TAG = "HttpDnsServiceImpl";

    static final HttpDnsServiceImpl INSTANCE = new HttpDnsServiceImpl();

    /**
     * Concurrent map, so lookups from any thread see dispatchers registered by init.
     */
    private final Map<String, DnsDispatcher> dispatchers = new ConcurrentHashMap<>();

    /**
     * Target for lookups that find no registered dispatcher. init is never called on it here.
     */
    private final DnsDispatcher defaultDispatcher = new DnsDispatcher();

    private Context context;

    public HttpDnsServiceImpl() {
    }

    @Override
    public boolean init(Context context, ConfigOptions options) {
        // The context is stored before any check, so every init call replaces the context used by
        // getDispatcher.
        this.context = context;
        String pkg;
        if (options == null || TextUtils.isEmpty(options.getPackageName())) {
            pkg = context.getPackageName();
        } else {
            pkg = options.getPackageName();
        }
        // A dispatcher is registered only when its init returns true, so an attempt that failed
        // because of a null context can be retried. A key that is already registered yields false
        // with no re-init.
        if (!dispatchers.containsKey(pkg)) {
            DnsDispatcher dispatcher = new DnsDispatcher();
            boolean result = dispatcher.init(context, options);
            if (result) {
                dispatchers.put(pkg, dispatcher);
            }
            return result;
        } else {
            Logger.error(TAG, "package already init: " + pkg);
            return false;
        }
    }

    /**
     * An empty name maps to the stored context's package. A name that is not registered, or a
     * registered name with no dispatcher, falls back to defaultDispatcher with an error log.
     */
    private DnsDispatcher getDispatcher(String packageName) {
        DnsDispatcher dispatcher;
        if (context == null) {
            Logger.error(TAG, "context is null!");
            return defaultDispatcher;
        }
        if (TextUtils.isEmpty(packageName)) {
            dispatcher = dispatchers.get(context.getPackageName());
        } else if (dispatchers.containsKey(packageName)) {
            dispatcher = dispatchers.get(packageName);
        } else {
            dispatcher = null;
        }
        if (dispatcher == null) {
            Logger.error(TAG, "package is not init:" + packageName);
            return defaultDispatcher;
        }
        return dispatcher;
    }

    @Override
    public void setCollector(String packageName, BaseCollector baseCollector) {
        // On the default dispatcher this only stores the collector and logs, because its
        // appContext is never set.
        DnsDispatcher dnsDispatcher = getDispatcher(packageName);
        dnsDispatcher.setCollector(baseCollector);
    }

    @Override
    public DnsResult getDnsResult(String packageName, String host) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        return dispatcher.resolveHost(host);
    }

    @Override
    public String[] getHostIps(String packageName, String host) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        return dispatcher.getHostIps(host);
    }

    @Override
    public void resolveAsync(String packageName, String host, Callback callback) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        dispatcher.resolveAsync(host, callback);
    }

    @Override
    public String[] resolveIps(String packageName, String host, int mode) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        return dispatcher.resolveIps(host, mode);
    }

    @Override
    public void resolveAsyncWithMode(String packageName, String host, int mode, Callback callback) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        dispatcher.resolveAsyncWithMode(host, mode, callback);
    }

    @Override
    public void resolveAsyncDns(String packageName, String host, DnsCallback<DnsResult> callback) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        dispatcher.resolveAsyncDns(host, callback);
    }

    @Override
    public DnsResult retryResolve(String packageName, String host, String[] errorIps) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        return dispatcher.retryResolve(host, errorIps);
    }

    @Override
    public void retryResolveAsync(String packageName, String host, String[] errorIps, DnsCallback<DnsResult> callback) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        dispatcher.retryResolveAsync(host, errorIps, callback);
    }

    @Override
    public void setDegradationFilter(String packageName, DegradationFilter degradationFilter) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        dispatcher.setDegradationFilter(degradationFilter);
    }

    @Override
    public void updateOptions(String packageName, ConfigOptions options) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        dispatcher.updateOptions(options);
    }

    @Override
    public void setApiInterface(String packageName, ApiInterface apiInterface) {
        DnsDispatcher dispatcher = getDispatcher(packageName);
        dispatcher.setApiInterface(apiInterface);
    }
}
