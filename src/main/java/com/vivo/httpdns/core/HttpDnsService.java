/*
 * App-facing API of the HTTP DNS SDK. getInstance hands out one shared implementation, init sets
 * up a package's dispatcher from its ConfigOptions, and every other call names the package whose
 * dispatcher, cache and settings it uses. Answers come back as IP arrays, as DnsResult objects, or
 * through a Callback or a DnsCallback<DnsResult> for the asynchronous forms.
 */
package com.vivo.httpdns.core;

import android.content.Context;

import com.vivo.httpdns.BaseCollector;
import com.vivo.httpdns.Callback;
import com.vivo.httpdns.ConfigOptions;
import com.vivo.httpdns.DegradationFilter;
import com.vivo.httpdns.DnsCallback;
import com.vivo.httpdns.DnsResult;
import com.vivo.httpdns.test.ApiInterface;

/**
 * The app's entry: one dispatcher per package name, chosen by the packageName argument (empty for
 * the app's own package).
 */
public interface HttpDnsService {

    static HttpDnsService getInstance() {
        return HttpDnsServiceImpl.INSTANCE;
    }

    boolean init(Context context, ConfigOptions options);

    void setCollector(String packageName, BaseCollector baseCollector);

    DnsResult getDnsResult(String packageName, String host);

    String[] getHostIps(String packageName, String host);

    void resolveAsync(String packageName, String host, Callback callback);

    String[] resolveIps(String packageName, String host, int mode);

    void resolveAsyncWithMode(String packageName, String host, int mode, Callback callback);

    void resolveAsyncDns(String packageName, String host, DnsCallback<DnsResult> callback);

    DnsResult retryResolve(String packageName, String host, String[] errorIps);

    void retryResolveAsync(String packageName, String host, String[] errorIps, DnsCallback<DnsResult> callback);

    void setDegradationFilter(String packageName, DegradationFilter degradationFilter);

    void updateOptions(String packageName, ConfigOptions options);

    void setApiInterface(String packageName, ApiInterface apiInterface);
}
