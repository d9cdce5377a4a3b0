/*
 * Contract between a dispatcher and the work it runs. DnsCall and ConfigManager submit NamedTasks
 * through enqueue and call onTaskFinished from a finally block, and they reach the shared cache,
 * HTTP client, config manager and collector through these getters.
 */
package com.vivo.httpdns.core;

import com.vivo.httpdns.BaseCollector;
import com.vivo.httpdns.cache.DnsCacheRepository;
import com.vivo.httpdns.config.ConfigManager;
import com.vivo.httpdns.event.DnsEvent;
import com.vivo.httpdns.http.DnsHttpClient;
import com.vivo.httpdns.util.ProcessInfo;

/**
 * What a dispatcher gives its calls: the task queue, the cache and its parts.
 */
public interface DnsConfig {

    void enqueue(NamedTask call);

    /**
     * Every enqueued task calls this once when it is done.
     */
    void onTaskFinished(NamedTask call);

    DnsCacheRepository getCacheRepository();

    ProcessInfo getProcessInfo();

    BaseCollector getCollector();

    ConfigManager getConfigManager();

    DnsHttpClient getHttpRequester();

    void parseHost(String dnsName);

    void handleEvent(DnsEvent event);
}
