/*
 * Owns the dispatcher's current Config in a volatile field that starts as the stale default and is
 * only ever replaced whole by load, so a reader gets either the old object or the new one. refresh
 * runs load on the dispatcher's task queue, while InitTask calls load directly during setup.
 */
package com.vivo.httpdns.config;

import com.vivo.httpdns.core.DnsDispatcher;
import com.vivo.httpdns.core.NamedTask;
import com.vivo.httpdns.http.DnsHttpClient;
import com.vivo.httpdns.log.Logger;

/**
 * Holds the dispatcher's config and reloads it from the server's /config.
 */
public class ConfigManager {

    private static final String TAG = "ConfigManager";

    private final DnsDispatcher dispatcher;

    private volatile Config config = new Config();

    public ConfigManager(DnsDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public Config getConfig() {
        return config;
    }

    public boolean isExpired() {
        return config.isExpired();
    }

    /**
     * Reloads on the dispatcher's queue; without a server there is nothing to load.
     */
    public void refresh() {
        if (!dispatcher.getHttpRequester().hasServer()) {
            return;
        }
        dispatcher.enqueue(new NamedTask("v-config-refresh", new Object[0]) {
            @Override
            protected void execute() {
                try {
                    load();
                } finally {
                    // Kept in finally so the dispatcher learns the task has ended even when load
                    // throws.
                    dispatcher.onTaskFinished(this);
                }
            }
        });
    }

    /**
     * Replaces the config with the server's; on any failure the old one stays.
     */
    public void load() {
        DnsHttpClient client = dispatcher.getHttpRequester();
        if (!client.hasServer()) {
            return;
        }
        try {
            config = Config.parse(client.get("/config", false));
        } catch (Exception e) {
            Logger.error(TAG, "config load failed: " + e);
        }
    }
}
