/*
 * Immutable per-package settings made through the nested Builder: each setter stores one value and
 * returns the builder for chaining, and build copies the values into a new object, so later
 * builder changes never reach options already built. Values never set stay null or false; a null
 * server URL, passed on by InitTask, makes DnsHttpClient.hasServer false so every resolve stays
 * local.
 */
package com.vivo.httpdns;

/**
 * The app's settings for one package's dispatcher.
 */
public class ConfigOptions {

    private final String packageName;

    private final BaseCollector collector;

    /**
     * InitTask passes this flag to NetworkUtils.refreshNetworkName when it sets a dispatcher up.
     */
    private final boolean networkName;

    private final String serverUrl;

    private ConfigOptions(Builder builder) {
        packageName = builder.packageName;
        collector = builder.collector;
        networkName = builder.networkName;
        serverUrl = builder.serverUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public BaseCollector getCollector() {
        return collector;
    }

    /**
     * True for detailed network names (Wi-Fi SSID, or extra info and subtype), which split the
     * cache per network.
     */
    public boolean getNetworkName() {
        return networkName;
    }

    /**
     * The HTTP DNS server's base URL, such as "http://127.0.0.1:8053"; null resolves locally only.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * build leaves the builder's fields as they are, so one builder can make several
     * ConfigOptions, each with the values set so far.
     */
    public static class Builder {

        private String packageName;

        private BaseCollector collector;

        private boolean networkName;

        private String serverUrl;

        private int sensitiveFlag;

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setCollector(BaseCollector collector) {
            this.collector = collector;
            return this;
        }

        public Builder setNetworkName(boolean networkName) {
            this.networkName = networkName;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder setSensitiveFlag(int sensitiveFlag) {
            this.sensitiveFlag = sensitiveFlag;
            return this;
        }

        public ConfigOptions build() {
            return new ConfigOptions(this);
        }
    }
}
